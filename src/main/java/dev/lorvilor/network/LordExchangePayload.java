package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** Ask a lord-house to exchange the given number of marks into copper. */
public record LordExchangePayload(int entityId, int marks) implements Net.Message {

    public static final String ID = "lord_exchange";

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeVarInt(entityId);
        // marks is a fixed 4-byte int, so read must use readInt. Negative values pass through as
        // written.
        b.writeInt(marks);
    }

    public static LordExchangePayload read(FriendlyByteBuf b) {
        return new LordExchangePayload(b.readVarInt(), b.readInt());
    }
}
