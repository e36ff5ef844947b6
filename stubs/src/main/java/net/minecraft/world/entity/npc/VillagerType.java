// Stand-in for Minecraft's VillagerType (not the real class): only the members the mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public final class VillagerType {
    public static final VillagerType DESERT = new VillagerType("desert");
    public static final VillagerType JUNGLE = new VillagerType("jungle");
    public static final VillagerType PLAINS = new VillagerType("plains");
    public static final VillagerType SAVANNA = new VillagerType("savanna");
    public static final VillagerType SNOW = new VillagerType("snow");
    public static final VillagerType SWAMP = new VillagerType("swamp");
    public static final VillagerType TAIGA = new VillagerType("taiga");
    private static final VillagerType[] ALL = {DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA};

    private final String name;

    private VillagerType(String name) { this.name = name; }

    /** The type whose name the biome's id contains (snowy -> snow), plains otherwise. */
    public static VillagerType byBiome(Holder<Biome> biome) {
        String path = biome.unwrapKey().map(k -> k.location().getPath()).orElse("");
        for (VillagerType type : ALL) if (path.contains(type.name)) return type;
        return PLAINS;
    }

    @Override
    public String toString() { return name; }
}
