package dev.lorvilor.teams;

import dev.lorvilor.Config;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Friendly fire between team members. When teams are enabled and friendly
 * fire is off in the config, a player can't damage someone of his own team.
 */
public final class TeamProtection {

	private TeamProtection() {
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Only the server decides, and only when a player is the one being hurt.
		if (!(event.getEntity() instanceof Player victim) || victim.level().isClientSide()) {
			return;
		}
		if (!Teams.enabled() || Config.TEAMS_FRIENDLY_FIRE.get()) {
			return;
		}
		Entity source = event.getSource().getEntity();
		// getEntity is the responsible entity, so a teammate's arrow is blocked as well; hurting
		// yourself is never blocked.
		if (source instanceof Player attacker && attacker != victim
				&& Teams.sameTeam(attacker.getUUID(), victim.getUUID())) {
			event.setCanceled(true);
		}
	}
}
