package dev.lorvilor.client;

import dev.lorvilor.network.LordPayload;

import net.minecraft.client.Minecraft;

/**
 * Opens the trade window for a lord.
 *
 * <p>If the window for the same lord is already open, it is updated in place instead of
 * opening a second copy on top of it.
 */
public final class LordClient {

    private LordClient() {
    }

    public static void open(LordPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // For the same lord, the open screen is updated in place. Any other lord or screen gets a
        // new window.
        if (minecraft.screen instanceof LordScreen open && open.entityId() == payload.entityId()) open.update(payload);
        else minecraft.setScreen(new LordScreen(payload));
    }
}
