package dev.lorvilor.compat.tacz;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.resource.index.CommonGunIndex;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Suppression: bullets fired by mobs from guns of the configured types slow down the living
 * entities they pass close to. Each server tick the segment the bullet moved along is checked,
 * and every affected entity within the configured radius gets Slowness, which deepens under
 * sustained fire up to the configured maximum level. Allies of the shooter are spared when
 * factions are enabled.
 */
public final class SuppressionHandler {

    /** Ticks after which a fresh stack deepens the slowdown instead of just refreshing it (~0.5 s). */
    private static final long ESCALATE_TICKS = 10L;

    /**
     * Game time of each victim's last deepening. It is shared across all bullets and shooters, and
     * pruned inside suppress().
     */
    private static final Map<UUID, Long> LAST_ESCALATION = new HashMap<>();

    private SuppressionHandler() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Server side only. Client copies of bullets are ignored.
        if (!(event.getEntity() instanceof EntityKineticBullet bullet) || bullet.level().isClientSide()) {
            return;
        }
        // No config value is read until the spec has loaded.
        if (!Config.SPEC.isLoaded() || !Config.SUPPRESSION_ENABLED.get()) {
            return;
        }
        // only mob-fired bullets suppress
        Entity owner = bullet.getOwner();
        // Bullets from players or without an owner never suppress.
        if (!(owner instanceof Mob shooter) || !isSuppressing(bullet.getGunId())) {
            return;
        }
        // check every living entity near the segment the bullet travelled this tick
        Vec3 from = new Vec3(bullet.xo, bullet.yo, bullet.zo);
        Vec3 to = bullet.position();
        double radius = Config.SUPPRESSION_RADIUS.get();
        // Coarse box filter only. The exact segment distance is checked per entity below.
        AABB slab = new AABB(from, to).inflate(radius);
        for (LivingEntity victim : bullet.level().getEntitiesOfClass(LivingEntity.class, slab,
            e -> e != shooter && e.isAlive() && affects(e))) {
            Vec3 waist = victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
            // Measured from mid-height and widened by half the entity's width. For example, radius
            // 2 and width 0.6 reach 2.3.
            if (distanceToSegment(waist, from, to) > radius + victim.getBbWidth() * 0.5) {
                continue;
            }
            // allies of the shooter are never suppressed
            if (Factions.enabled() && Factions.relation(shooter, victim) == Relation.ALLY) {
                continue;
            }
            suppress(victim, bullet.level().getGameTime());
        }
    }

    private static void suppress(LivingEntity victim, long now) {
        // Seconds to ticks; for example, 1.5 seconds becomes 30 ticks.
        int duration = (int) Math.round(Config.SUPPRESSION_SECONDS.get() * 20.0);
        int base = Config.SUPPRESSION_LEVEL.get() - 1;   // MobEffect amplifier is 0-based
        // The cap never falls below the base level, even if the max level is configured lower.
        int cap = Math.max(base, Config.SUPPRESSION_MAX_LEVEL.get() - 1);

        MobEffectInstance existing = victim.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        int amplifier = base;
        if (existing != null) {
            amplifier = Math.max(base, existing.getAmplifier());
            Long last = LAST_ESCALATION.get(victim.getUUID());
            // Deepens at most once per ESCALATE_TICKS per victim, however many bullets pass in
            // that time.
            if (last == null || now - last >= ESCALATE_TICKS) {
                amplifier = Math.min(cap, amplifier + 1);
                LAST_ESCALATION.put(victim.getUUID(), now);
            }
            // Never lowers an existing amplifier, including a stronger Slowness from another
            // source that is above the cap.
            amplifier = Math.max(amplifier, existing.getAmplifier());
        } else {
            // A fresh effect starts the escalation timer, so the first deepening comes at least
            // ESCALATE_TICKS later.
            LAST_ESCALATION.put(victim.getUUID(), now);
        }
        // Past 512 entries, those older than 200 ticks are dropped. The map can stay above 512
        // while all entries are recent.
        if (LAST_ESCALATION.size() > 512) {
            LAST_ESCALATION.values().removeIf(t -> now - t > 200);
        }

        // Not ambient, with particles hidden and the status icon shown.
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, amplifier,
            false, false, true));
    }

    /** Whether the gun's type is one of the configured suppression types. */
    private static boolean isSuppressing(ResourceLocation gunId) {
        if (gunId == null) {
            return false;
        }
        Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(gunId);
        if (index.isEmpty() || index.get().getType() == null) {
            return false;
        }
        String type = index.get().getType().toLowerCase(Locale.ROOT);
        // Type names match case-insensitively on both sides.
        return Config.SUPPRESSION_TYPES.get().stream()
            .anyMatch(t -> t.toLowerCase(Locale.ROOT).equals(type));
    }

    /** Shortest distance from a point to the bullet's per-tick motion segment. */
    private static double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSqr = ab.lengthSqr();
        // Avoids dividing by a near-zero length.
        if (lengthSqr < 1.0e-8) {
            return point.distanceTo(a);   // the bullet barely moved: the segment collapsed to a dot
        }
        // t is clamped to 0..1, so the nearest point never leaves the segment's ends.
        double t = Math.max(0.0, Math.min(1.0, point.subtract(a).dot(ab) / lengthSqr));
        return point.distanceTo(a.add(ab.scale(t)));
    }

    private static boolean affects(LivingEntity victim) {
        // Spectators are never suppressed, whatever the target setting.
        if (victim.isSpectator()) {
            return false;
        }
        boolean player = victim instanceof Player;
        return switch (Config.SUPPRESSION_TARGETS.get()) {
            case PLAYERS -> player;
            case MOBS -> !player;
            case BOTH -> true;
        };
    }
}
