// Stand-in for FTB Chunks' ClaimedChunkManager (not the real class): the claims by chunk.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClaimedChunkManager {
    private final Map<ChunkDimPos, ClaimedChunk> claims = new HashMap<>();
    private final Map<UUID, ChunkTeamData> teamData = new HashMap<>();

    public synchronized ClaimedChunk getChunk(ChunkDimPos pos) {
        return claims.get(pos);
    }

    public synchronized ChunkTeamData getOrCreateData(Team team) {
        return teamData.computeIfAbsent(team.getId(), id -> new ChunkTeamData(team));
    }

    /** Claims a free chunk for the team; false when someone already holds it. */
    public synchronized boolean claim(Team team, ChunkDimPos pos, long gameTime) {
        if (claims.containsKey(pos)) return false;
        claims.put(pos, new ClaimedChunk(getOrCreateData(team), pos, gameTime));
        return true;
    }

    /** Releases a chunk the team holds. */
    public synchronized boolean unclaim(Team team, ChunkDimPos pos) {
        ClaimedChunk claim = claims.get(pos);
        if (claim == null || claim.getTeamData().getTeam() != team) return false;
        claims.remove(pos);
        return true;
    }
}
