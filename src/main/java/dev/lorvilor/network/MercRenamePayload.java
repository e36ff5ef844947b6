/*
 * Carries an entity id and a new name capped at 64 characters. write throws on a longer name, and
 * read rejects one.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

public record MercRenamePayload(int entityId, String name) implements Net.Message {

    public static final String ID = "merc_rename";

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeVarInt(entityId);
        b.writeUtf(name, 64);
    }

    public static MercRenamePayload read(FriendlyByteBuf b) {
        return new MercRenamePayload(b.readVarInt(), b.readUtf(64));
    }
}
