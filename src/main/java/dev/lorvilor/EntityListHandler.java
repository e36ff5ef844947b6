package dev.lorvilor;

import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.compat.Medieval;
import dev.lorvilor.weapons.Guns;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Vex;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Writes a file listing <b>every mob</b> in the game:
 *
 * <ul>
 *   <li><b>AI</b> - walks on the ground and can use this mod's AI
 *   <li><b>EQUIP ONLY</b> - can hold the item but can't use the AI (flying, swimming, ...)
 * </ul>
 *
 * <p>It does <b>not</b> hand out anything by itself. To put a gun or spell in a mob's hand, copy
 * its line into one of the {@code [extra_mobs]} blocks (common.toml, guns.toml, magic.toml or
 * medieval.toml) or add it in-game with
 * {@code /armedmobs extra add <standard|guns|magic|medieval> <mob>}.
 *
 * <p>Whether a mob visibly holds the equipment depends on its model. Animals usually do not.
 */
public final class EntityListHandler {

    // The file is rewritten on every server start, so any edits are lost.
    public static final String FILE_NAME = "entities.txt";

    /** How much of the mod works for a mob type. */
    public enum Support {
        AI,
        EQUIP_ONLY
    }

    /**
     * Reads through support() and knownMobs() can happen while classifyAll() rebuilds the map on a
     * server start, and a concurrent map allows that without a ConcurrentModificationException.
     */
    private static final Map<ResourceLocation, Support> MOBS = new ConcurrentHashMap<>();

    private EntityListHandler() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        classifyAll(event.getServer().overworld());
        writeFile();
    }

    /** What this mod does with a mob type, or null if it has never been seen. */
    public static Support support(ResourceLocation id) {
        return MOBS.get(id);
    }

    /** Every mob the file covers, holdable or not. */
    public static Set<ResourceLocation> knownMobs() {
        // This is the live key view, not a copy, so it changes when the list is rebuilt on the
        // next server start.
        return MOBS.keySet();
    }

    /**
     * Creates one entity of every type to classify it. A single one can fail - a crash in any of
     * them must not cost the whole list.
     */
    private static void classifyAll(ServerLevel level) {
        // The map is cleared first so types gone since the last start don't linger. Until the loop
        // reaches a type, support() returns null for it.
        MOBS.clear();
        // Creating one entity of every type walks the whole registry, modded types included, so
        // this runs once per server start.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (type == EntityType.PLAYER) {
                // Players are never mobs.
                continue;
            }
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // The catch covers every Throwable, so one broken entity type only loses its own entry
            // and never aborts the loop.
            try {
                Entity entity = type.create(level);
                // Guard Villagers' guards are left out.
                if (GuardVillagers.isGuard(entity)) {
                    continue;
                }
                // Anything that is not a Mob (items, projectiles and the like) is left out of the
                // list entirely, so support() returns null for it.
                if (!(entity instanceof Mob mob)) {
                    continue;
                }
                MOBS.put(id, canUseAi(mob) ? Support.AI : Support.EQUIP_ONLY);
            } catch (Throwable t) {
                LorviLor.LOGGER.debug("Could not inspect entity type {}", id, t);
            }
        }
    }

    /** A standard land mob: a pathfinder that walks on the ground. */
    private static boolean canUseAi(Mob mob) {
        // A mob must be a pathfinder with ground navigation first. The checks below then drop
        // those that still fly, swim, hover or sit in place.
        if (!(mob instanceof PathfinderMob) || !(mob.getNavigation() instanceof GroundPathNavigation)) {
            return false;
        }
        return !(mob instanceof FlyingAnimal)
                && !(mob instanceof WaterAnimal)
                && !(mob instanceof Vex)
                && !(mob instanceof Shulker)
                && !mob.isNoGravity();
    }

    /**
     * This is public so it can be rerun to refresh the markers after an [extra_mobs] list changes.
     * It writes whatever MOBS holds from the last classification.
     */
    public static void writeFile() {
        // Grouped by mod id.
        Map<String, List<ResourceLocation>> byMod = new TreeMap<>();
        // TreeMap orders the mod sections by namespace, and each section is sorted by path further
        // down.
        for (ResourceLocation id : MOBS.keySet()) {
            byMod.computeIfAbsent(id.getNamespace(), k -> new ArrayList<>()).add(id);
        }
        // Which [extra_mobs] lists already name a mob.
        List<? extends String> standard = Config.VANILLA_EXTRA_ENTITIES.get();
        // The list of an inactive compat is treated as empty, so its marker never shows.
        List<? extends String> guns = Guns.available() ? Config.EXTRA_ENTITIES.get() : List.of();
        List<? extends String> magic = IronSpells.active() ? Config.IRON.extraEntities.get() : List.of();
        List<? extends String> medieval = Medieval.active() ? Config.MEDIEVAL.extraEntities.get() : List.of();

        List<String> lines = new ArrayList<>();
        lines.add("# Armed Mobs Warfare - every mob in this game, generated on server start.");
        lines.add("#");
        lines.add("# Lines can be copied straight into [extra_mobs] entities (common.toml, guns.toml, magic.toml or medieval.toml):");
        lines.add("#   entities = [");
        lines.add("#       \"minecraft:zombie\",              # AI");
        lines.add("#       \"minecraft:skeleton\",            # AI");
        lines.add("#   ]");
        lines.add("# Or use /armedmobs extra add <standard|guns|magic|medieval> <mob> in-game (ops only).");
        lines.add("#");
        lines.add("# AI          walks on the ground and can use this mod's AI");
        lines.add("# EQUIP ONLY  gets the item but can't use the AI (flying, swimming, ...)");
        lines.add("# standard / guns / magic / medieval   currently listed in that [extra_mobs] list");
        lines.add("#");
        lines.add("# Note: whether a mob visibly holds the gun depends on its model. Animals usually don't.");
        lines.add("");
        for (Map.Entry<String, List<ResourceLocation>> mod : byMod.entrySet()) {
            lines.add("# ===== " + mod.getKey() + " (" + mod.getValue().size() + ") =====");
            mod.getValue().sort((a, b) -> a.getPath().compareTo(b.getPath()));
            for (ResourceLocation id : mod.getValue()) {
                // The mob id goes into an [extra_mobs] array as-is, so it has to be quoted there.
                String entry = "\"" + id + "\",";
                String marker = MOBS.get(id) == Support.AI ? "AI" : "EQUIP ONLY";
                String key = id.toString();
                // The check is an exact string match on "namespace:path", so an entry spelled any
                // other way in the config is not marked.
                String state = (standard.contains(key) ? ", standard" : "")
                        + (guns.contains(key) ? ", guns" : "")
                        + (magic.contains(key) ? ", magic" : "")
                        + (medieval.contains(key) ? ", medieval" : "");
                // The quoted id is padded to 48 characters so the markers line up.
                // "\"minecraft:zombie\"," is 19 characters and gets 29 spaces before " # AI".
                // Longer ids just push the marker right.
                lines.add(String.format("%-48s # %s%s", entry, marker, state));
            }
            lines.add("");
        }

        Path file = LorviLor.configFolder().resolve(FILE_NAME);
        try {
            Files.createDirectories(file.getParent());
            // With no options, Files.write creates or truncates the file, so the previous list is
            // replaced completely.
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write is only logged and the server keeps starting.
            LorviLor.LOGGER.warn("Could not write {}", file, e);
        }
    }
}
