// Stand-in for FTB Chunks' ChunkTeamData (not the real class): a team's side of its claims.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;

import java.util.UUID;

public class ChunkTeamData {
    private final Team team;

    ChunkTeamData(Team team) {
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }

    public boolean isTeamMember(UUID player) {
        return team.getMembers().contains(player);
    }
}
