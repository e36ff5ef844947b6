package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** S2C: the local player's economy as the server sees it — mode and current balance. */
public record CoinsPayload(boolean enabled, long marks) implements Net.Message {

    /**
     * Fallback with the economy off and a zero balance.
     */
    public static final CoinsPayload DISABLED = new CoinsPayload(false, 0L);
    public static final String ID = "coins";

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeBoolean(enabled);
        // A VarLong keeps small balances to one or two bytes. A negative balance always takes the
        // full ten.
        b.writeVarLong(marks);
    }

    public static CoinsPayload read(FriendlyByteBuf b) {
        return new CoinsPayload(b.readBoolean(), b.readVarLong());
    }
}
