// Stand-in for Minecraft's FlowingFluid (not the real class): a source/flowing pair such as water or lava.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final String block;
    FlowingFluid partner;

    FlowingFluid(boolean source, String block) { this.source = source; this.block = block; }

    public Fluid getSource() { return source ? this : partner; }
    public Fluid getFlowing() { return source ? partner : this; }
    public FluidState getSource(boolean falling) { return new FluidState(getSource(), 8, falling); }
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount, falling); }
    @Override protected boolean isSource(FluidState s) { return source; }
    /** The liquid block for a fluid state: level 0 for a source, 8 - amount for flowing, 8+ when falling. */
    BlockState legacyBlock(FluidState s) {
        int level = source ? 0 : s.isFalling() ? 8 : 8 - Math.min(7, s.getAmount());
        return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(block)).defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}
