// Stand-in for Minecraft's Fluid (not the real class): a fluid type.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public abstract class Fluid {
    private FluidState defaultState;

    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, isEmpty() ? 0 : 8, false);
        return defaultState;
    }
    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }
    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }
    protected boolean isEmpty() { return false; }
    /**
     * This defaults to false here, whereas in Minecraft it is abstract, so each fluid must define
     * it.
     */
    protected boolean isSource(FluidState s) { return false; }
}
