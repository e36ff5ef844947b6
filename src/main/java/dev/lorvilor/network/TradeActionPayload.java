/*
 * Client request for one trade step with a given entity, which is passed to Trading.action.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** Действие в окне торговли: index — позиция, kind — вид действия, all — весь ли стак. */
public record TradeActionPayload(int entityId, int index, int kind, boolean all) implements Net.Message {
    public static final String ID = "trade_action";

    @Override
    public void write(FriendlyByteBuf buf) {
        // write and read must use the same order: entityId, index, kind, then the all flag.
        buf.writeVarInt(entityId);
        buf.writeVarInt(index);
        buf.writeVarInt(kind);
        buf.writeBoolean(all);
    }

    public static TradeActionPayload read(FriendlyByteBuf buf) {
        return new TradeActionPayload(
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
    }
}
