// Stand-in for Minecraft's MultiPlayerGameMode (not the real class): client actions handed to the server player in the same process.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A menu button click, handled the way the server handles the button packet. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = minecraft.player.serverPlayer();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == containerId && !player.isSpectator() && menu.stillValid(player)
                && menu.clickMenuButton(player, buttonId)) {
            menu.broadcastChanges();
        }
    }

    /** A slot click, handled the way the server handles the container click packet. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType clickType,
                                          net.minecraft.world.entity.player.Player clientPlayer) {
        ServerPlayer player = minecraft.player.serverPlayer();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == containerId && !player.isSpectator() && menu.stillValid(player)) {
            menu.clicked(slotId, button, clickType, player);
            menu.broadcastChanges();
        }
    }

    /** Survival and adventure players can be hurt; creative and spectator ones cannot. */
    public boolean canHurtPlayer() {
        ServerPlayer player = minecraft.player.serverPlayer();
        return !player.isCreative() && !player.isSpectator();
    }
}
