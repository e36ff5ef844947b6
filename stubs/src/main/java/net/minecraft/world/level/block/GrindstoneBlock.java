// Stand-in for Minecraft's GrindstoneBlock (not the real class): a grindstone attached to floor, wall or ceiling.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class GrindstoneBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    /**
     * FACE stays WALL on placement, while Minecraft sets it from the clicked face.
     */
    public GrindstoneBlock(Properties p) { super(p); registerDefaultState(defaultBlockState().setValue(FACE, AttachFace.WALL)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, FACE); }
}
