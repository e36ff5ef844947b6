package dev.lorvilor.client;

import dev.lorvilor.network.TradePayload;

import net.minecraft.client.Minecraft;

/** Client side of the trade screen: open, or refresh in place when the same window is updated. */
public final class TradeClient {
    private TradeClient() {}

    /** The server opened (or refreshed) {@code payload}'s window. */
    public static void open(TradePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // The screen refreshes in place only for the same trader. Any other screen is replaced,
        // and a replaced trade screen's removed() sends its close.
        if (minecraft.screen instanceof TradeScreen screen && screen.entityId() == payload.entityId()) {
            screen.update(payload);
        } else {
            minecraft.setScreen(new TradeScreen(payload));
        }
    }
}
