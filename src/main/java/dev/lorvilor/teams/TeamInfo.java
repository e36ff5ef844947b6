package dev.lorvilor.teams;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Read-only view of a team. */
public record TeamInfo(
		UUID id,
		String name,
		int color,
		UUID leader,
		Set<UUID> members,
		/** True when this team lives in FTB Teams, false for our own teams. */
		boolean ftb) {

	public MutableComponent displayName() {
		return Component.literal(this.name).withStyle(style -> style.withColor(this.color));
	}

	/**
	 * Membership test only; the leader counts because create puts the leader into members too.
	 */
	public boolean has(UUID player) {
		return this.members.contains(player);
	}
}
