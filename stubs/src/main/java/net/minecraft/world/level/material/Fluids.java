// Stand-in for Minecraft's Fluids (not the real class): empty, water and lava, registered into BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = reg("empty", new Fluid() { @Override protected boolean isEmpty() { return true; } });
    public static final FlowingFluid FLOWING_WATER = reg("flowing_water", new FlowingFluid(false, "water"));
    public static final FlowingFluid WATER = reg("water", pair(new FlowingFluid(true, "water"), FLOWING_WATER));
    public static final FlowingFluid FLOWING_LAVA = reg("flowing_lava", new FlowingFluid(false, "lava"));
    public static final FlowingFluid LAVA = reg("lava", pair(new FlowingFluid(true, "lava"), FLOWING_LAVA));

    static {
        // Tags are bound here in code, whereas Minecraft's water and lava fluid tags come from
        // data pack tag files loaded on reload.
        BuiltInRegistries.FLUID.bindTags(Map.of(
                FluidTags.WATER, List.of(BuiltInRegistries.FLUID.wrapAsHolder(WATER), BuiltInRegistries.FLUID.wrapAsHolder(FLOWING_WATER)),
                FluidTags.LAVA, List.of(BuiltInRegistries.FLUID.wrapAsHolder(LAVA), BuiltInRegistries.FLUID.wrapAsHolder(FLOWING_LAVA))));
    }

    private static FlowingFluid pair(FlowingFluid source, FlowingFluid flowing) { source.partner = flowing; flowing.partner = source; return source; }
    private static <T extends Fluid> T reg(String id, T fluid) { return Registry.register(BuiltInRegistries.FLUID, "minecraft:" + id, fluid); }
}
