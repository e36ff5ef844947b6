// Stand-in for Minecraft's FluidState (not the real class): a fluid type with an amount (8 = full).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) { this.type = type; this.amount = amount; this.falling = falling; }

    public boolean isEmpty() { return type.isEmpty(); }
    public boolean isSource() { return type.isSource(this); }
    public int getAmount() { return amount; }
    public boolean isFalling() { return falling; }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
    public BlockState createLegacyBlock() { return type instanceof FlowingFluid f ? f.legacyBlock(this) : Blocks.AIR.defaultBlockState(); }

    /**
     * States are equal when their type, amount and falling flag match, whereas Minecraft's fluid
     * states are shared instances compared by identity.
     */
    @Override public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.amount == amount && f.falling == falling; }
    @Override public int hashCode() { return type.hashCode() * 31 + amount * 2 + (falling ? 1 : 0); }
    @Override public String toString() { return type + "[" + amount + (falling ? ",falling" : "") + "]"; }
}
