package dev.lorvilor;

import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.pouch.GuardPouch;
import dev.lorvilor.weapons.Guns;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Periodically restocks the ammunition of armed mobs that are out of combat,
 * either anywhere or only near a Village bell or inside a configured structure.
 */
public final class ResupplyHandler {

    private ResupplyHandler() {}

    // ---- Settings accessor -------------------------------------------------

    private record Settings(boolean enabled, int intervalSeconds, int magazines,
                            int maxMagazines, boolean anywhere,
                            List<? extends String> structures, int bellRadius) {}

    /**
     * Settings are re-read from config on every call, so config changes apply without a restart.
     * Armed guards and other mobs each have their own enable switch.
     */
    private static Settings settings(Mob mob) {
        boolean enabled = mob instanceof ArmedGuard
                ? Config.RESUPPLY_ARMED_GUARDS.get()
                : Config.RESUPPLY_EXTRA_MOBS.get();
        return new Settings(
                enabled,
                Config.RESUPPLY_INTERVAL_SECONDS.get(),
                Config.RESUPPLY_MAGAZINES.get(),
                Config.RESUPPLY_MAX_MAGAZINES.get(),
                Config.RESUPPLY_ANYWHERE.get(),
                Config.RESUPPLY_STRUCTURES.get(),
                Config.RESUPPLY_BELL_RADIUS.get()
        );
    }

    // ---- Event listener ----------------------------------------------------

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!(mob.level() instanceof ServerLevel level)) return;
        // Config values must not be read before the spec has loaded, so the handler does nothing
        // until then.
        if (!Config.SPEC.isLoaded()) return;

        Settings settings = settings(mob);
        if (!settings.enabled()) return;

        // Cheap slow timer gate before any entity / poi checks
        int interval = settings.intervalSeconds() * 20;
        // Adding the entity id staggers mobs so they don't all check on the same tick. For
        // example, a 30 s interval is 600 ticks, and a mob with id 7 passes at tickCount 593, 1193
        // and so on.
        if ((mob.tickCount + mob.getId()) % interval != 0) return;

        if (!isEligible(mob)) return;
        // This check runs after the timer gate, so a mob still in combat on its tick skips this
        // resupply and waits for the next interval.
        if (mob.getTarget() != null) return; // Only resupply when not in combat

        // With "anywhere" on, the bell and structure lookups are skipped entirely.
        if (!settings.anywhere() && !isAtResupplyLocation(level, mob.blockPosition(), settings)) {
            return;
        }

        giveAmmo(mob, settings.magazines(), settings.maxMagazines());
    }

    // ---- Eligibility -------------------------------------------------------

    public static boolean isEligible(Mob mob) {
        // Mercenaries are never resupplied here
        if (Mercenaries.isMercenary(mob)) return false;

        if (mob instanceof ArmedGuard) return true;

        // GuardVillagers guards are left alone
        if (GuardVillagers.isGuard(mob)) return false;

        // Otherwise only mobs that were equipped with a gun at spawn
        return mob.getPersistentData().getBoolean("lorvilor:equipped");
    }

    // ---- Top-up helpers ----------------------------------------------------

    /**
     * Ensures the mob's gun ammo (pouch or spare-ammo offhand) is topped up to
     * the configured magazine cap.
     */
    public static void refillToCap(Mob mob) {
        ItemStack gun = mob.getItemBySlot(EquipmentSlot.MAINHAND);
        ResourceLocation ammoId = Guns.ammoId(gun);
        if (ammoId == null) return;
        Settings settings = settings(mob);
        int per = Guns.ammoPerMagazine(gun);
        int maxAmmo = per * settings.maxMagazines();
        // Each pass adds at most one configured batch, and at most maxMagazines passes run. The
        // loop stops at the cap or when a pass adds nothing. For example, with 30 per magazine and
        // a cap of 4, the cap is 120; from 45 with batches of 1, passes add 30, 30 and 15.
        for (int top = 0; top < settings.maxMagazines(); top++) {
            int before = AmmoUtil.countAmmo(mob, ammoId);
            if (before >= maxAmmo) return;
            giveAmmo(mob, settings.magazines(), settings.maxMagazines());
            if (AmmoUtil.countAmmo(mob, ammoId) <= before) return; // pouch cannot accept more
        }
    }

    /**
     * Distributes {@code magazines} magazine-loads of the entity's gun ammo into
     * its guard pouch, or into the offhand if no pouch exists. Does nothing if
     * the entity is already at or above the {@code maxMagazines} cap.
     */
    public static void giveAmmo(Mob mob, int magazines, int maxMagazines) {
        ItemStack gun = mob.getItemBySlot(EquipmentSlot.MAINHAND);
        ResourceLocation ammoId = Guns.ammoId(gun);
        if (ammoId == null) return;
        int offhandStackLimit = Guns.maxAmmoStack(ammoId);
        // A non-positive limit blocks resupply entirely, even when a pouch would take the ammo.
        if (offhandStackLimit <= 0) return;
        int per = Guns.ammoPerMagazine(gun);
        int maxAmmo = per * maxMagazines;
        int currentTotal = AmmoUtil.countAmmo(mob, ammoId);
        if (currentTotal >= maxAmmo) return;
        // The batch is clipped to the room left under the cap. For example, 30 per magazine, 2
        // magazines, a cap of 4 and 100 held gives min(60, 20) = 20.
        int donate = Math.min(per * magazines, maxAmmo - currentTotal);

        Optional<GuardPouch> pouch = AmmoUtil.getPouch(mob);
        if (pouch.isPresent()) {
            for (ItemStack stack : AmmoUtil.createAmmoStacks(ammoId, donate)) {
                pouch.get().insert(stack);
            }
        } else {
            resupplyOffhand(mob, ammoId, donate);
        }
    }

    // ---- Private helpers ---------------------------------------------------

    private static void resupplyOffhand(Mob mob, ResourceLocation ammoId, int donate) {
        int stackLimit = Guns.maxAmmoStack(ammoId);
        ItemStack offhand = mob.getItemBySlot(EquipmentSlot.OFFHAND);
        // An empty offhand receives only the first stack, capped at the stack limit. Any donation
        // beyond that is dropped.
        if (offhand.isEmpty()) {
            List<ItemStack> stacks = AmmoUtil.createAmmoStacks(
                    ammoId, Math.min(donate, stackLimit));
            if (!stacks.isEmpty()) {
                mob.setItemSlot(EquipmentSlot.OFFHAND, stacks.get(0));
            }
        } else if (AmmoUtil.isMatchingAmmo(offhand, ammoId)
                && offhand.getCount() < stackLimit) {
            // The stack is rebuilt on a copy and set back through setItemSlot. Its count is capped
            // by both the configured limit and the item's own max stack size.
            ItemStack topped = AmmoUtil.sanitize(offhand.copy());
            topped.setCount(Math.min(offhand.getCount() + donate,
                    Math.min(stackLimit, topped.getMaxStackSize())));
            mob.setItemSlot(EquipmentSlot.OFFHAND, topped);
        }
    }

    /**
     * Returns {@code true} if {@code pos} qualifies as a resupply location:
     * either within {@code bellRadius} of a Village bell (MEETING POI) or inside
     * a matching configured structure.
     */
    private static boolean isAtResupplyLocation(ServerLevel level, BlockPos pos, Settings settings) {
        int bellRadius = settings.bellRadius();
        // A bell radius of zero or less disables the bell check. An empty structure list disables
        // the structure check. With both disabled and "anywhere" off, a mob is never resupplied.
        if (bellRadius > 0 && isNearBell(level, pos, bellRadius)) return true;
        List<? extends String> entries = settings.structures();
        return !entries.isEmpty() && isInConfiguredStructure(level, pos, entries);
    }

    /**
     * Returns {@code true} if a Village MEETING POI is present within
     * {@code radius} blocks of {@code pos}.
     */
    public static boolean isNearBell(ServerLevel level, BlockPos pos, int radius) {
        return level.getPoiManager()
                .findClosest(holder -> holder.is(PoiTypes.MEETING),
                        pos, radius, PoiManager.Occupancy.ANY)
                .isPresent();
    }

    /**
     * Returns {@code true} if {@code pos} is inside a valid instance of any
     * structure listed in {@code entries} (each entry is a {@code namespace:path}
     * ID or a {@code #namespace:tag} tag reference).
     */
    public static boolean isInConfiguredStructure(ServerLevel level, BlockPos pos,
                                                   List<? extends String> entries) {
        Map<Structure, LongSet> structures =
                level.structureManager().getAllStructuresAt(pos);
        // If no structure references this chunk, the method returns early without touching the
        // registry.
        if (structures.isEmpty()) return false;

        Registry<Structure> registry =
                level.registryAccess().registryOrThrow(Registries.STRUCTURE);

        for (Structure structure : structures.keySet()) {
            if (!matchesStructure(registry, structure, entries)) continue;
            // getAllStructuresAt reports chunk references. This call confirms that pos lies inside
            // an actual start of that structure.
            StructureStart start = level.structureManager().getStructureAt(pos, structure);
            if (start.isValid()) return true;
        }
        return false;
    }

    /**
     * Returns {@code true} if {@code structure} matches any entry in
     * {@code entries}. Supports namespaced IDs ({@code namespace:path}) and
     * tags ({@code #namespace:tag}).
     */
    public static boolean matchesStructure(Registry<Structure> registry,
                                            Structure structure,
                                            List<? extends String> entries) {
        Holder<Structure> holder = registry.wrapAsHolder(structure);
        for (String entry : entries) {
            // A leading "#" marks a tag. Entries that fail to parse as IDs are skipped rather than
            // rejected.
            if (entry.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.tryParse(entry.substring(1));
                if (tagId != null && holder.is(TagKey.create(Registries.STRUCTURE, tagId))) {
                    return true;
                }
            } else {
                ResourceLocation id = ResourceLocation.tryParse(entry);
                if (id != null && holder.is(ResourceKey.create(Registries.STRUCTURE, id))) {
                    return true;
                }
            }
        }
        return false;
    }
}
