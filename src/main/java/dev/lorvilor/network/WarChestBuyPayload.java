package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** A request to buy one war chest offer in a war. */
public record WarChestBuyPayload(int warId, String offer) implements Net.Message {
    public static final String ID = "war_chest_buy";

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(warId);
        // The 32-character limit matches read(). writeUtf throws for a longer offer id rather than
        // cutting it.
        buffer.writeUtf(offer, 32);
    }

    public static WarChestBuyPayload read(FriendlyByteBuf buffer) {
        return new WarChestBuyPayload(buffer.readVarInt(), buffer.readUtf(32));
    }
}
