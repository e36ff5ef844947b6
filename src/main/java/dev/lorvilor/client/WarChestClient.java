package dev.lorvilor.client;

import dev.lorvilor.network.WarChestPayload;

import net.minecraft.client.Minecraft;

/** Opens the war chest window, or refreshes the one already shown. */
public final class WarChestClient {
    private WarChestClient() {}

    public static void open(WarChestPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // The chest refreshes in place only for the same war. A different war or any other screen
        // gets a new window.
        if (minecraft.screen instanceof WarChestScreen screen && screen.warId() == payload.warId()) {
            screen.update(payload);
        } else {
            minecraft.setScreen(new WarChestScreen(payload));
        }
    }
}
