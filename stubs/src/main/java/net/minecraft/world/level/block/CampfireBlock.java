// Stand-in for Minecraft's CampfireBlock (not the real class): a campfire with its block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CampfireBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT, SIGNAL_FIRE = BlockStateProperties.SIGNAL_FIRE, WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private final int fireDamage;

    /**
     * spawnParticles is ignored and fireDamage is only stored; Minecraft's campfire uses them for
     * lava particles and to hurt entities in a lit fire.
     */
    public CampfireBlock(boolean spawnParticles, int fireDamage, Properties p) { super(p); this.fireDamage = fireDamage; registerDefaultState(defaultBlockState().setValue(LIT, true)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LIT, SIGNAL_FIRE, WATERLOGGED, FACING); }
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(0, 0, 0, 16, 7, 16); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new CampfireBlockEntity(pos, state); }
}
