package dev.lorvilor.client;

import dev.lorvilor.network.FixerPayload;

import net.minecraft.client.Minecraft;

/// Client half of the Fixer GUI: opens it, and refreshes an open screen in place.
public final class FixerClient {
    private FixerClient() {}

    public static void open(FixerPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Only the same Fixer entity is refreshed in place. A different Fixer, or any other open
        // screen, gets a fresh FixerScreen, which starts at the top of its list.
        if (mc.screen instanceof FixerScreen open && open.entityId() == payload.entityId()) {
            // Same Fixer already open: fresh numbers, no reopening.
            open.update(payload);
        } else {
            mc.setScreen(new FixerScreen(payload));
        }
    }
}
