/*
 * Carries an entity id and a faction key as one Net.Message, and read mirrors write field for
 * field.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** C2S: pay a fixer for one faction's offer. */
public record FixerPayPayload(int entityId, String faction) implements Net.Message {

    public static final String ID = "fixer_pay";

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeVarInt(entityId);
        // The 64-character cap matches read, and writeUtf throws on a longer faction.
        b.writeUtf(faction, 64);
    }

    public static FixerPayPayload read(FriendlyByteBuf b) {
        return new FixerPayPayload(b.readVarInt(), b.readUtf(64));
    }
}
