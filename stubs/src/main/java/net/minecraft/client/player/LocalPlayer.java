// Stand-in for Minecraft's LocalPlayer (not the real class): the client's copy of the host's server player, mirrored from it.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer extends AbstractClientPlayer {
    private final ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server) {
        super(level, server.getGameProfile());
        this.server = server;
        setId(server.getId());
        setUUID(server.getUUID());
        mirror();
    }

    /** The server player this client plays as. */
    public ServerPlayer serverPlayer() {
        return server;
    }

    /** Copies what the server would send: position, look, health and the inventory's contents. */
    public void mirror() {
        setPos(server.getX(), server.getY(), server.getZ());
        setYRot(server.getYRot());
        setXRot(server.getXRot());
        setHealth(server.getHealth());
        Inventory from = server.getInventory();
        Inventory to = getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i).copy());
        to.selected = from.selected;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[" + getGameProfile().getName() + (actionBar ? " action bar] " : "] ") + message.getString());
    }

    /** Closing tells the server (which closes its menu), then closes on this side. */
    @Override
    public void closeContainer() {
        server.doCloseContainer();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public boolean isSpectator() {
        return server.isSpectator();
    }

    @Override
    public boolean isCreative() {
        return server.isCreative();
    }
}
