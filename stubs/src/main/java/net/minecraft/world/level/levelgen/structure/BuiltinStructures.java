// Stand-in for Minecraft's BuiltinStructures (not the real class): keys of vanilla structures (none generate in the flat world).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface BuiltinStructures {
    ResourceKey<Structure> PILLAGER_OUTPOST = create("pillager_outpost");
    ResourceKey<Structure> VILLAGE_PLAINS = create("village_plains");
    ResourceKey<Structure> VILLAGE_DESERT = create("village_desert");
    ResourceKey<Structure> VILLAGE_SAVANNA = create("village_savanna");
    ResourceKey<Structure> VILLAGE_SNOWY = create("village_snowy");
    ResourceKey<Structure> VILLAGE_TAIGA = create("village_taiga");
    ResourceKey<Structure> WOODLAND_MANSION = create("mansion");

    private static ResourceKey<Structure> create(String id) { return ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id)); }
}
