package dev.lorvilor.compat.tacz;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;

import dev.lorvilor.Config;
import dev.lorvilor.mixin.EnderManAccessor;
import dev.lorvilor.platform.Ids;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Makes endermen dodge bullets by teleporting away.
 */
public final class EndermanHandler {

    /**
     * Damage types TaCZ tags as bullets; a source outside this tag is never dodged.
     */
    private static final TagKey<DamageType> TACZ_BULLETS =
            TagKey.create(Registries.DAMAGE_TYPE, Ids.of("tacz", "bullets"));

    private EndermanHandler() {
    }

    /**
     * HIGH priority cancels the hit before normal-priority listeners see it, since NeoForge skips
     * cancelled events for listeners that do not opt in.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        if (!Config.AI_ENDERMEN_DODGE_BULLETS.get()) return;
        if (!(event.getEntity() instanceof EnderMan enderman)) return;

        final DamageSource source = event.getSource();
        if (!source.is(TACZ_BULLETS)) return;

        if (!(source.getDirectEntity() instanceof EntityKineticBullet bullet)) {
            return;
        }

        // Skip melee weapons — endermen should only dodge firearm bullets.
        if (GunRatings.isMelee(bullet.getGunId())) {
            return;
        }

        // The hit is cancelled even if all 64 teleports fail, so a dodging enderman takes no
        // bullet damage at all.
        event.setCanceled(true);
        // Up to 64 teleport attempts; stop at the first that succeeds.
        for (int i = 0; i < 64; i++) {
            if (((EnderManAccessor) enderman).lorvilor$teleport()) {
                return;
            }
        }
    }

    /**
     * Whether {@code shooter}'s shots at {@code target} would be dodged — true for
     * endermen when bullet dodging is enabled and the shooter holds a non-melee gun.
     */
    public static boolean avoids(final Mob shooter, final LivingEntity target) {
        // Mirrors onIncomingDamage from the shooter's side, judging the held gun instead of a
        // bullet in flight.
        if (!(target instanceof EnderMan)) return false;
        if (!Config.AI_ENDERMEN_DODGE_BULLETS.get()) return false;
        final ItemStack stack = shooter.getMainHandItem();
        final IGun gun = IGun.getIGunOrNull(stack);
        return gun != null && !GunRatings.isMelee(gun.getGunId(stack));
    }
}
