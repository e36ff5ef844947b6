/*
 * Carries an entity id and an upgrade id. The id is capped at 32 characters on both sides, the
 * same cap LordPayload uses for upgrade-row ids.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** Buy one lord-house upgrade, identified by its id. */
public record LordUpgradePayload(int entityId, String upgrade) implements Net.Message {

    public static final String ID = "lord_upgrade";

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeVarInt(entityId);
        b.writeUtf(upgrade, 32);
    }

    public static LordUpgradePayload read(FriendlyByteBuf b) {
        return new LordUpgradePayload(b.readVarInt(), b.readUtf(32));
    }
}
