// Stand-in for Minecraft's FarmBlock (not the real class): tilled soil with moisture; trampling posts the farmland-trample event.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class FarmBlock extends Block {
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;

    public FarmBlock(Properties p) { super(p); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(MOISTURE); }
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(0, 0, 0, 16, 15, 16); }
    @Override protected boolean canSurvive(BlockState s, LevelReader l, BlockPos p) { return !l.getBlockState(p.above()).isSolid(); }
    /**
     * Unlike Minecraft, the entity's kind and size and the mob-griefing rule go unchecked, and no
     * fall damage is dealt.
     */
    @Override public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float distance) {
        if (!level.isClientSide() && level.random.nextFloat() < distance - 0.5F) {
            BlockEvent.FarmlandTrampleEvent event = new BlockEvent.FarmlandTrampleEvent(level, pos, state, distance, entity);
            if (!NeoForge.EVENT_BUS.post(event).isCanceled()) turnToDirt(entity, state, level, pos);
        }
    }
    public static void turnToDirt(Entity entity, BlockState state, Level level, BlockPos pos) {
        // Unlike Minecraft, entities on the block are not pushed up and no game event is sent.
        level.setBlockAndUpdate(pos, Blocks.DIRT.defaultBlockState());
    }
}
