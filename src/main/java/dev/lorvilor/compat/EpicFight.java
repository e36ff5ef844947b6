package dev.lorvilor.compat;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.ai.GunGoal;
import dev.lorvilor.ai.VanillaRangedGoal;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.VanillaWeapons;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.commands.Commands;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;

public final class EpicFight {
    private EpicFight() {}

    public enum MoveMobs { OFF, ARMED_GUARDS, MOD_MOBS }
    public enum JumpStyle { RANDOM, LEAP, DOUBLE_JUMP }

    public static final String MOD_ID = "epicfight";
    /** Whether Epic Fight is loaded. */
    public static final boolean INSTALLED = ModList.get() != null && ModList.get().isLoaded(MOD_ID);
    private static final String GOAL_PACKAGE = "yesman.epicfight.world.entity.ai.goal.";
    /**
     * Resolved at most once. If the lookup fails it stays null, and every mob is then drawn by
     * Epic Fight.
     */
    private static MethodHandle getOriginal;
    private static boolean getOriginalSearched;

    /**
     * Whether the mob behind an Epic Fight entity patch is drawn by vanilla instead: mobs holding guns, and for
     * Armed Guards also bows and mages, depending on the config.
     */
    public static boolean renderVanilla(Object patch) {
        // A null from original(), because the lookup failed or the call threw, falls through to
        // false, leaving the mob to Epic Fight's renderer.
        Object entity = original(patch);
        if (entity instanceof Mob mob) {
            boolean gun = Guns.isGun(mob.getMainHandItem());
            if (mob instanceof ArmedGuard) {
                // For guards a gun is drawn by vanilla unless the config has Epic Fight animate
                // guns. The same applies to bows below.
                if (gun) return !Config.ANIM_EPIC_FIGHT_GUNS.get();
                if (VanillaWeapons.isRanged(mob.getMainHandItem())) return !Config.ANIM_EPIC_FIGHT_BOWS.get();
                // A guard holding neither a gun nor a ranged weapon is drawn by vanilla only when
                // it is a mage.
                return IronSpells.isMage(mob);
            }
            // Other mobs are drawn by vanilla only while holding a gun.
            return gun;
        }
        return false;
    }

    // EntityPatch.getOriginal, looked up once by reflection; null if it cannot be found or fails.
    private static Object original(Object patch) {
        if (!getOriginalSearched) {
            // The flag is set before the attempt, so a failed lookup is logged once and never
            // retried.
            getOriginalSearched = true;
            try {
                // Loads through the patch's own class loader without initializing the class.
                Class<?> patchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch", false,
                    patch.getClass().getClassLoader());
                getOriginal = MethodHandles.publicLookup().unreflect(patchClass.getMethod("getOriginal"));
            } catch (Throwable e) {
                LorviLor.LOGGER.warn("[Epic Fight] Could not find EntityPatch.getOriginal, guns are drawn by Epic Fight: {}",
                    e.toString());
            }
        }
        if (getOriginal == null) return null;
        try {
            return getOriginal.invoke(patch);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Plays the Epic Fight parry animation on the mob when Epic Fight is loaded. */
    public static void parryAnimation(Mob mob) {
        // EpicFightMoves is reached only when Epic Fight is loaded.
        if (INSTALLED) dev.lorvilor.compat.epicfight.EpicFightMoves.playParry(mob);
    }

    /**
     * Epic Fight gives patched mobs its own melee goals; strip them from mobs
     * that run our gun/bow/spell AI, and attach the Epic Fight moves.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Goals exist only on the server, so the client has nothing to strip.
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof Mob mob) {
            // This strips goals only if our ranged goal is already installed. Otherwise the
            // equipment change handler can strip them later.
            releaseRangedMob(mob);
            dev.lorvilor.compat.epicfight.EpicFightMoves.attach(mob);
            // Static flag: only the first guard to join in this game session is checked and
            // logged.
            if (!guardPatchLogged && mob instanceof dev.lorvilor.guard.ArmedGuard) {
                guardPatchLogged = true;
                logGuardPatch(mob);
            }
        }
    }
    private static boolean guardPatchLogged;

    /**
     * One-time check, through EpicFightCapabilities.getEntityPatch, that the
     * guard really has Epic Fight's CustomHumanoidMobPatch; logs the patch it got.
     */
    private static void logGuardPatch(Mob mob) {
        try {
            // Any failure here is reported at info and does not stop the join handling: a missing
            // class, a missing method or a failed invoke.
            Class<?> caps = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
            Class<?> patchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
            Object patch = caps.getMethod("getEntityPatch", net.minecraft.world.entity.Entity.class, Class.class)
                    .invoke(null, mob, patchClass);
            String patchName = patch == null ? "none" : patch.getClass().getSimpleName();
            // Matches on the simple class name only, so any class with that name passes.
            if ("CustomHumanoidMobPatch".equals(patchName)) {
                LorviLor.LOGGER.info("[Epic Fight] Armed Guard uses the Epic Fight humanoid patch (animations on)");
            } else {
                LorviLor.LOGGER.warn("[Epic Fight] Armed Guard has Epic Fight patch '{}', expected CustomHumanoidMobPatch. "
                    + "Check data/lorvilor/epicfight_mobpatch/guard.json and the Epic Fight warnings above.", patchName);
            }
        } catch (Throwable e) {
            LorviLor.LOGGER.info("[Epic Fight] Could not read the Armed Guard patch: {}", e.toString());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEquipmentChange(net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent event) {
        // All the checks below read the main hand, so changes to other slots cannot change the
        // outcome.
        if (event.getSlot() != EquipmentSlot.MAINHAND) return;
        if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide()) {
            releaseRangedMob(mob);
        }
    }

    /**
     * Removes Epic Fight's AnimatedAttackGoal and TargetChasingGoal from a mob
     * that runs our gun, bow or spell AI, so it does not melee with them.
     *
     * @return true if any of those goals was removed.
     */
    public static boolean releaseRangedMob(Mob mob) {
        // Without Epic Fight there is nothing to strip. A mob whose own goal is not yet installed
        // keeps Epic Fight's melee goals for now.
        if (!INSTALLED || !usesOurRangedAi(mob)) return false;
        // Removal is collected first and done after the loop, so the goal set is not changed while
        // it is being iterated.
        java.util.List<net.minecraft.world.entity.ai.goal.Goal> strip = new java.util.ArrayList<>();
        for (var wg : mob.goalSelector.getAvailableGoals()) {
            String cls = wg.getGoal().getClass().getName();
            // Exact class-name match, so subclasses of these goals are kept. This also avoids
            // linking against Epic Fight's classes.
            if (cls.equals(GOAL_PACKAGE + "AnimatedAttackGoal")
                    || cls.equals(GOAL_PACKAGE + "TargetChasingGoal")) {
                strip.add(wg.getGoal());
            }
        }
        for (var g : strip) mob.goalSelector.removeGoal(g);
        return !strip.isEmpty();
    }

    /**
     * True if the mob holds a gun or ranged weapon, or has spells, and already
     * has the matching goal of ours installed.
     */
    private static boolean usesOurRangedAi(Mob mob) {
        boolean isGun = Guns.isGun(mob.getMainHandItem());
        boolean isRanged = VanillaWeapons.isRanged(mob.getMainHandItem());
        boolean isSpell = IronSpells.hasSpells(mob);
        if (!isGun && !isRanged && !isSpell) return false;
        for (var wg : mob.goalSelector.getAvailableGoals()) {
            var goal = wg.getGoal();
            if (isGun && goal instanceof GunGoal) return true;
            if (isRanged && goal instanceof VanillaRangedGoal) return true;
            // Spell goals are matched by simple class name from any package.
            if (isSpell && goal.getClass().getSimpleName().equals("SpellAttackGoal")) return true;
        }
        return false;
    }

    // Whether this mob uses Epic Fight moves: guards unless the mode is OFF, and in MOD_MOBS mode also mercenaries, war mobs,
    // mobs with a loadout, medieval extra entities and equipped mobs.
    public static boolean usesMoves(Mob mob) {
        // Config values cannot be read before the spec is loaded. Until then no mob uses moves.
        if (!dev.lorvilor.Config.SPEC.isLoaded()) return false;
        var mode = dev.lorvilor.Config.EF_MOVES_MOBS.get();
        if (mode == MoveMobs.OFF) return false;
        // Guards use moves in every mode except OFF.
        if (mob instanceof dev.lorvilor.guard.ArmedGuard) return true;
        if (mode != MoveMobs.MOD_MOBS) return false;
        return dev.lorvilor.mercenary.Mercenaries.isMercenary(mob)
            || dev.lorvilor.factions.Factions.isWarMob(mob)
            || dev.lorvilor.ExtraMobs.loadout(mob) != null
            || dev.lorvilor.Config.isMedievalExtraEntity(mob.getType())
            || mob.getPersistentData().getBoolean("lorvilor:equipped");
    }

    /**
     * {@code /armedmobs epicfight next <move>}: every mob that uses Epic Fight
     * moves does that move as soon as it can; {@code next off} restores normal
     * cooldowns and chances.
     */
    @SubscribeEvent
    public static void onRegisterCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        var next = Commands.literal("next");
        for (var f : dev.lorvilor.compat.epicfight.EpicFightMoves.Force.values()) {
            // Locale.ROOT keeps the subcommand names the same under any default locale.
            String name = f.name().toLowerCase(java.util.Locale.ROOT);
            next.then(Commands.literal(name).executes(ctx -> {
                // A single global setting that affects every mob using moves, not just one mob.
                dev.lorvilor.compat.epicfight.EpicFightMoves.setForce(f);
                String msg = f == dev.lorvilor.compat.epicfight.EpicFightMoves.Force.OFF
                    ? "Epic Fight moves: normal again (cooldowns and chances)."
                    : "Epic Fight moves: every mob that uses them does " + name
                        + " as soon as it can (no cooldown). Off with /armedmobs epicfight next off";
                // true also reports the change to other operators.
                ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(msg), true);
                return 1;
            }));
        }
        // /armedmobs epicfight passive [name]: shows or sets the passive skill of the looked-at mob.
        var passiveSet = Commands.literal("passive").executes(ctx -> passiveInfo(ctx.getSource()));
        // One subcommand per passive, including none, which removes the passive and its health
        // bonus.
        for (var p : dev.lorvilor.compat.EpicFightPassives.Passive.values()) {
            passiveSet.then(Commands.literal(p.id()).executes(ctx -> {
                Mob mob = lookedAt(ctx.getSource());
                if (mob == null) {
                    ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal("Look at a mob (up to 32 blocks)."));
                    return 0;
                }
                dev.lorvilor.compat.EpicFightPassives.set(mob, p);
                ctx.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    mob.getName().getString() + " now has passive skill: " + p.id()), true);
                return 1;
            }));
        }
        // Every /armedmobs subcommand needs permission level 2.
        event.getDispatcher().register(Commands.literal("armedmobs").requires(s -> s.hasPermission(2))
            .then(Commands.literal("epicfight").then(next).then(passiveSet)));
    }

    // Passive status of the looked-at mob.
    private static int passiveInfo(net.minecraft.commands.CommandSourceStack src) {
        Mob mob = lookedAt(src);
        if (mob == null) {
            src.sendFailure(net.minecraft.network.chat.Component.literal("Look at a mob (up to 32 blocks)."));
            return 0;
        }
        String msg = mob.getName().getString() + ": passive skill "
            + dev.lorvilor.compat.EpicFightPassives.describe(mob)
            + (usesMoves(mob) ? "" : " (does not use Epic Fight moves, see [animations.epic_fight_moves] mobs)");
        // Read-only information, so it is not broadcast to other operators.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(msg), false);
        return 1;
    }

    private static net.minecraft.world.entity.Mob lookedAt(net.minecraft.commands.CommandSourceStack src) {
        // Only a player has a view to look along. Console and command block sources get the
        // failure message.
        if (!(src.getEntity() instanceof net.minecraft.world.entity.player.Player player)) return null;
        var eye = player.getEyePosition();
        var look = eye.add(player.getViewVector(1f).scale(32));
        // Ray of 32 blocks from the eyes. The search box is the player's box swept 32 blocks along
        // the view and grown by 1. The limit 1024 is 32 squared.
        var hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(player, eye, look,
            player.getBoundingBox().expandTowards(player.getViewVector(1f).scale(32)).inflate(1),
            e -> e instanceof net.minecraft.world.entity.Mob, 1024);
        return hit != null && hit.getEntity() instanceof net.minecraft.world.entity.Mob m ? m : null;
    }

}
