// Stand-in for Minecraft's PoiTypes (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.PoiTypeTags;

public class PoiTypes {
    public static final ResourceKey<PoiType> ARMORER = register("armorer", 1, 1);
    public static final ResourceKey<PoiType> BUTCHER = register("butcher", 1, 1);
    public static final ResourceKey<PoiType> CARTOGRAPHER = register("cartographer", 1, 1);
    public static final ResourceKey<PoiType> CLERIC = register("cleric", 1, 1);
    public static final ResourceKey<PoiType> FARMER = register("farmer", 1, 1);
    public static final ResourceKey<PoiType> FISHERMAN = register("fisherman", 1, 1);
    public static final ResourceKey<PoiType> FLETCHER = register("fletcher", 1, 1);
    public static final ResourceKey<PoiType> LEATHERWORKER = register("leatherworker", 1, 1);
    public static final ResourceKey<PoiType> LIBRARIAN = register("librarian", 1, 1);
    public static final ResourceKey<PoiType> MASON = register("mason", 1, 1);
    public static final ResourceKey<PoiType> SHEPHERD = register("shepherd", 1, 1);
    public static final ResourceKey<PoiType> TOOLSMITH = register("toolsmith", 1, 1);
    public static final ResourceKey<PoiType> WEAPONSMITH = register("weaponsmith", 1, 1);
    public static final ResourceKey<PoiType> HOME = register("home", 1, 1);
    public static final ResourceKey<PoiType> MEETING = register("meeting", 32, 6);

    static {
        Registry<PoiType> registry = BuiltInRegistries.POINT_OF_INTEREST_TYPE;
        List<Holder<PoiType>> jobs = List.of(ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER,
                LIBRARIAN, MASON, SHEPHERD, TOOLSMITH, WEAPONSMITH).stream().<Holder<PoiType>>map(registry::getHolderOrThrow).toList();
        // Here the job-site tag is bound in code to the thirteen job types, while in the game tag
        // contents come from data pack files.
        registry.bindTags(Map.of(PoiTypeTags.ACQUIRABLE_JOB_SITE, jobs));
    }

    private static ResourceKey<PoiType> register(String name, int tickets, int range) {
        ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace(name));
        // No block states are attached here; the game's types list the blocks they match.
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key, new PoiType(tickets, range));
        return key;
    }
}
