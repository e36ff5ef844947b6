/*
 * Client notice that the trade window with the given entity was closed, which is passed to
 * Trading.close.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** Игрок закрыл окно торговли с этой сущностью. */
public record TradeClosePayload(int entityId) implements Net.Message {
    public static final String ID = "trade_close";

    @Override
    public void write(FriendlyByteBuf buf) {
        // A single VarInt, the entity id, is the whole message.
        buf.writeVarInt(entityId);
    }

    public static TradeClosePayload read(FriendlyByteBuf buf) {
        return new TradeClosePayload(buf.readVarInt());
    }
}
