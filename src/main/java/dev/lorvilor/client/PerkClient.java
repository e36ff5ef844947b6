package dev.lorvilor.client;

import dev.lorvilor.network.PerkOfferPayload;

import net.minecraft.client.Minecraft;

/** Client-side handling of perk offers from the server. */
public final class PerkClient {
    private PerkClient() {
    }

    public static void open(PerkOfferPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Offers arriving without a player are ignored.
        if (minecraft.player == null) return;

        // Update an already open selection screen for the same war instead of opening a new one.
        if (minecraft.screen instanceof PerkScreen ps && ps.warId() == payload.warId()) {
            ps.update(payload);
            return;
        }
        // Automatic offers do not take focus from another open screen.
        if (payload.auto() && minecraft.screen != null) return;
        minecraft.setScreen(new PerkScreen(payload));
    }
}
