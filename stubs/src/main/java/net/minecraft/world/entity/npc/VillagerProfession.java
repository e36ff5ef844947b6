// Stand-in for Minecraft's VillagerProfession (not the real class): only the members the mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

/**
 * Carries only a name and one job-site key, unlike Minecraft's record, which also holds job-site
 * predicates, requested items, secondary job blocks and a work sound.
 */
public record VillagerProfession(String name, ResourceKey<PoiType> jobSite) {
    public static final VillagerProfession NONE = register("none", null);
    public static final VillagerProfession ARMORER = register("armorer", PoiTypes.ARMORER);
    public static final VillagerProfession BUTCHER = register("butcher", PoiTypes.BUTCHER);
    public static final VillagerProfession CARTOGRAPHER = register("cartographer", PoiTypes.CARTOGRAPHER);
    public static final VillagerProfession CLERIC = register("cleric", PoiTypes.CLERIC);
    public static final VillagerProfession FARMER = register("farmer", PoiTypes.FARMER);
    public static final VillagerProfession FISHERMAN = register("fisherman", PoiTypes.FISHERMAN);
    public static final VillagerProfession FLETCHER = register("fletcher", PoiTypes.FLETCHER);
    public static final VillagerProfession LEATHERWORKER = register("leatherworker", PoiTypes.LEATHERWORKER);
    public static final VillagerProfession LIBRARIAN = register("librarian", PoiTypes.LIBRARIAN);
    public static final VillagerProfession MASON = register("mason", PoiTypes.MASON);
    public static final VillagerProfession NITWIT = register("nitwit", null);
    public static final VillagerProfession SHEPHERD = register("shepherd", PoiTypes.SHEPHERD);
    public static final VillagerProfession TOOLSMITH = register("toolsmith", PoiTypes.TOOLSMITH);
    public static final VillagerProfession WEAPONSMITH = register("weaponsmith", PoiTypes.WEAPONSMITH);

    private static VillagerProfession register(String name, ResourceKey<PoiType> jobSite) {
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, "minecraft:" + name, new VillagerProfession(name, jobSite));
    }

    @Override
    public String toString() { return name; }
}
