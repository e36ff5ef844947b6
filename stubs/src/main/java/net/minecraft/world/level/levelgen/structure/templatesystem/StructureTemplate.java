// Stand-in for Minecraft's StructureTemplate (not the real class): a saved block layout (size and blocks relative to its corner).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public List<StructureBlockInfo> blocks() { return blocks; }
    /** Sets each block at offset + its relative position; true when anything was placed. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset) {
        for (StructureBlockInfo info : blocks) level.setBlock(offset.offset(info.pos()), info.state(), Block.UPDATE_CLIENTS);
        return !blocks.isEmpty();
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state) {
    }
}
