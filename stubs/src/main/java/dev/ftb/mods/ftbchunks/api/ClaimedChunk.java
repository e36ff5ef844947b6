// Stand-in for FTB Chunks' ClaimedChunk (not the real class): one claimed chunk and its owning team.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public record ClaimedChunk(ChunkTeamData getTeamData, ChunkDimPos getPos, long getTimeClaimed) {
}
