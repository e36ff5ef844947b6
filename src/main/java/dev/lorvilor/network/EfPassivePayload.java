/*
 * Carries an entity id, a UUID and a passive number as one Net.Message.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** One passive for an entity, identified by entity id and UUID. */
public record EfPassivePayload(int entityId, UUID uuid, int passive) implements Net.Message {

    public static final String ID = "ef_passive";

    @Override
    public void write(FriendlyByteBuf b) {
        // Each VarInt takes one byte for values up to 127. A negative value still encodes, but
        // takes five bytes.
        b.writeVarInt(entityId);
        b.writeUUID(uuid);
        b.writeVarInt(passive);
    }

    public static EfPassivePayload read(FriendlyByteBuf b) {
        // read must take the fields in exactly the order write emits them, or every later field
        // shifts.
        return new EfPassivePayload(b.readVarInt(), b.readUUID(), b.readVarInt());
    }
}
