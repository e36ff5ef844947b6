package dev.lorvilor.compat;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Epic Fight passive skills rolled for mobs that use Epic Fight moves: Adaptive Skin (+6 max health and stacking
 * resistance against repeated damage of one kind) and Swordmaster. The roll is stored on the mob and synced to clients.
 */
public final class EpicFightPassives {
    private EpicFightPassives() {}

    /**
     * The ordinal is what goes over the network, so reordering these constants changes what
     * clients read.
     */
    public enum Passive { NONE, ADAPTIVE_SKIN, SWORDMASTER;
        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    public static final String TAG = "lorvilor:ef_passive";

    /**
     * One fixed id lets the bonus be detected, added only once and removed again.
     */
    private static final net.minecraft.resources.ResourceLocation HEALTH_ID =
        dev.lorvilor.platform.Ids.of("lorvilor", "adaptive_skin");
    /** +3 hearts of max health for Adaptive Skin. */
    private static final double ADAPTIVE_HEALTH = 6.0;
    /** Damage reduction per Adaptive Skin stack. */
    private static final float RESISTANCE_PER_STACK = 0.15f;
    private static final int MAX_STACKS = 3;
    /** Ticks after which one Adaptive Skin stack is lost. */
    private static final int STACK_DECAY_TICKS = 100;
    public static final float SWORDMASTER_SPEED = 1.3f;

    /** The server reads the persistent tag; the client reads the synced mirror. */
    public static Passive of(Entity entity) {
        if (entity.level().isClientSide()) {
            // The UUID check keeps a recycled entity id from reading another mob's passive.
            EpicFightPassives.Known known = CLIENT.get(entity.getId());
            return known != null && known.uuid().equals(entity.getUUID()) ? known.passive() : Passive.NONE;
        }
        return parse(entity.getPersistentData().getString(TAG));
    }

    /**
     * An absent or unknown id reads as NONE.
     */
    private static Passive parse(String id) {
        for (Passive candidate : Passive.values()) {
            if (candidate.id().equals(id)) return candidate;
        }
        return Passive.NONE;
    }

    /** Rolls the passive once per mob, only for mobs that use Epic Fight moves, and stores it. */
    public static void ensureRolled(Mob mob) {
        // The tag's presence marks the roll as done. NONE is stored too, so a mob is never rolled
        // twice.
        if (mob.level().isClientSide() || mob.getPersistentData().contains(TAG)) return;
        // Mobs that don't use moves get no tag, so they can still be rolled if they later qualify.
        if (!EpicFight.usesMoves(mob)) return;
        Passive picked = Passive.NONE;
        // First the overall chance, then a split by weight. With weights 2 and 1, Adaptive Skin
        // wins when roll * 3 < 2, two times in three. If both weights are 0, the result is NONE
        // even when the chance passes.
        if (mob.getRandom().nextDouble() < dev.lorvilor.Config.EF_PASSIVE_CHANCE.get()) {
            double adaptive = dev.lorvilor.Config.EF_ADAPTIVE_SKIN_WEIGHT.get();
            double swordmaster = dev.lorvilor.Config.EF_SWORDMASTER_WEIGHT.get();
            if (adaptive + swordmaster > 0) {
                picked = mob.getRandom().nextDouble() * (adaptive + swordmaster) < adaptive
                    ? Passive.ADAPTIVE_SKIN : Passive.SWORDMASTER;
            }
        }
        set(mob, picked);
    }

    /** Also used by /armedmobs epicfight passive. Applies or removes the health bonus and syncs to nearby players. */
    public static void set(Mob mob, Passive passive) {
        mob.getPersistentData().putString(TAG, passive.id());
        var maxHealth = mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // Checking the existing modifier keeps repeated calls from stacking the bonus or
            // healing twice.
            boolean owned = dev.lorvilor.platform.Modifiers.has(maxHealth, HEALTH_ID);
            if (passive == Passive.ADAPTIVE_SKIN && !owned) {
                dev.lorvilor.platform.Modifiers.addPermanent(maxHealth, HEALTH_ID,
                    ADAPTIVE_HEALTH, dev.lorvilor.platform.Modifiers.Op.ADD);
                // heal by the bonus along with the max
                mob.setHealth(mob.getHealth() + (float) ADAPTIVE_HEALTH);
            } else if (passive != Passive.ADAPTIVE_SKIN && owned) {
                dev.lorvilor.platform.Modifiers.remove(maxHealth, HEALTH_ID);
                // After the bonus is removed, health is kept at most the new maximum. For example,
                // 26 of 26 becomes 20 of 20.
                mob.setHealth(Math.min(mob.getHealth(), mob.getMaxHealth()));
            }
        }
        STACKS.remove(mob); // a fresh grant starts without stacks
        if (mob.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            var payload = new dev.lorvilor.network.EfPassivePayload(mob.getId(), mob.getUUID(), passive.ordinal());
            for (var player : serverLevel.players()) {
                // Only players within 128 blocks are sent the update. Others receive it through
                // onStartTracking when they begin tracking the mob.
                if (player.distanceToSqr(mob) < 128.0 * 128.0
                        && dev.lorvilor.platform.Net.canSend(player, dev.lorvilor.network.EfPassivePayload.class)) {
                    dev.lorvilor.platform.Net.sendToPlayer(player, payload);
                }
            }
        }
    }

    public static void receive(dev.lorvilor.network.EfPassivePayload payload) {
        Passive[] values = Passive.values();
        // An out-of-range ordinal reads as NONE instead of throwing.
        Passive passive = payload.passive() >= 0 && payload.passive() < values.length ? values[payload.passive()] : Passive.NONE;
        // The mirror holds only mobs that have a passive.
        if (passive == Passive.NONE) CLIENT.remove(payload.entityId());
        else CLIENT.put(payload.entityId(), new Known(payload.uuid(), passive));
    }

    /** @param uuid guards against a recycled entity id reading a dead mob's passive. */
    private record Known(java.util.UUID uuid, Passive passive) {}

    private static final Map<Integer, Known> CLIENT = new java.util.concurrent.ConcurrentHashMap<>();

    /** Forgets the client mirror when the client leaves the server. */
    public static void clearClient() {
        CLIENT.clear();
    }

    /** Sends the passive to a player who starts tracking a mob that has one. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onStartTracking(net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        if (!(event.getTarget() instanceof Mob mob)) return;
        Passive passive = of(mob);
        // Only a real passive is sent, because with no entry the client already reads NONE.
        if (passive != Passive.NONE
                && dev.lorvilor.platform.Net.canSend(player, dev.lorvilor.network.EfPassivePayload.class)) {
            dev.lorvilor.platform.Net.sendToPlayer(player,
                new dev.lorvilor.network.EfPassivePayload(mob.getId(), mob.getUUID(), passive.ordinal()));
        }
    }

    /** Whether the entity is a mob with the Swordmaster passive. */
    public static boolean isSwordmaster(Entity entity) {
        return entity instanceof Mob && of(entity) == Passive.SWORDMASTER;
    }

    /** Damage kind index: 0 melee (attacker is the direct source), 1 projectile, 2 fire, 3 magic (incl. indirect), 4 explosion.
     *  Anything else returns -1 and never touches the stacks. */
    private static int damageType(net.minecraft.world.damagesource.DamageSource source) {
        // Order decides overlapping tags. A burning projectile counts as projectile, and melee is
        // checked only after all the tagged kinds.
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)) return 1;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)) return 2;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) return 4;
        if (source.is(net.minecraft.world.damagesource.DamageTypes.MAGIC)
            || source.is(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC)) return 3;
        net.minecraft.world.entity.Entity attacker = source.getEntity();
        if (attacker != null && attacker == source.getDirectEntity()) return 0;
        return -1;
    }

    // Particle color per damage kind.
    private static final float[][] COLORS = {
        {0.89f, 0.5f, 0.5f}, {0.4f, 0.77f, 0.5f}, {0.9f, 0.56f, 0.26f}, {0.89f, 0.6f, 0.92f}, {0.81f, 0.8f, 0.47f}};

    // Adaptive Skin state per mob: {damage kind, stacks, game time of the last hit}
    private static final Map<net.minecraft.world.entity.LivingEntity, int[]> STACKS = new java.util.WeakHashMap<>();

    /** Adaptive Skin: repeated damage of the same kind builds up to MAX_STACKS stacks, each reducing that damage by
     *  RESISTANCE_PER_STACK; one stack is lost every STACK_DECAY_TICKS, and a different kind resets them. */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        net.minecraft.world.entity.LivingEntity victim = event.getEntity();
        // Stacks live only on the server.
        if (victim.level().isClientSide() || !(victim instanceof Mob mob) || of(mob) != Passive.ADAPTIVE_SKIN) return;
        int type = damageType(event.getSource());
        if (type < 0) return;
        long now = mob.level().getGameTime();
        // Kind -1 matches no real kind, so the first hit always starts from zero stacks.
        int[] state = STACKS.computeIfAbsent(mob, m -> new int[]{-1, 0, 0});
        int stacks = state[1];
        // One stack is lost per full 100 ticks since the last hit. Three stacks hit again 250
        // ticks later keep 1. A different kind resets to zero.
        if (state[0] == type && stacks > 0) stacks = decayed(state, now);
        else stacks = 0;
        // Only stacks from earlier hits reduce this hit. With 3 stacks the hit does 1 - 0.45 = 55%
        // of its damage.
        if (stacks > 0) event.setAmount(event.getAmount() * (1f - RESISTANCE_PER_STACK * stacks));
        // At 3 stacks the count stays at 3, and no particles or sound play.
        if (stacks < MAX_STACKS) effect(mob, type, ++stacks);
        state[0] = type;
        state[1] = stacks;
        // Every hit restarts the decay clock, even one that adds no stack.
        state[2] = (int) now;
    }

    /** The stacks left at {@code now}: one is lost per full STACK_DECAY_TICKS since the last hit. */
    private static int decayed(int[] state, long now) {
        return Math.max(0, state[1] - (int) ((now - state[2]) / STACK_DECAY_TICKS));
    }

    private static void effect(Mob mob, int type, int stacks) {
        if (mob.level() instanceof net.minecraft.server.level.ServerLevel level) {
            float[] color = COLORS[type];
            level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(color[0], color[1], color[2]), 1.2f),
                mob.getX(), mob.getY(0.6), mob.getZ(), 6 + stacks * 4, 0.35, 0.5, 0.35, 0.0);
            // Epic Fight's Adaptive Skin sound, if it is registered
            net.minecraft.sounds.SoundEvent sound = net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.get(
                dev.lorvilor.platform.Ids.of("epicfight", "skill.adaptive_skin_increase"));
            if (sound != null) {
                // Pitch rises with each stack: 1.0, 1.1, 1.2.
                level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), sound,
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.9f + stacks * 0.1f);
            }
        }
    }

    /** Passive id, and for Adaptive Skin the current stacks and the damage kind they are against. */
    public static String describe(Mob mob) {
        Passive passive = of(mob);
        int[] state = STACKS.get(mob);
        int stacks = state == null ? 0 : decayed(state, mob.level().getGameTime());
        if (passive == Passive.ADAPTIVE_SKIN && stacks > 0) {
            String[] types = {"melee", "projectile", "fire", "magic", "explosion"};
            // state[0] is a kind from 0 to 4, in the same order as COLORS.
            return passive.id() + " (" + stacks + " stacks against " + types[state[0]] + ")";
        }
        return passive.id();
    }

}
