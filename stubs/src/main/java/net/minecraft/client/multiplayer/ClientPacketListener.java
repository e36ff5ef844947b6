// Stand-in for Minecraft's ClientPacketListener (not the real class): the client's end of the connection; the server side calls its handle methods instead of sending packets.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.ItemStack;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The connection of the client that plays as this server player, or null (no client, or another player). */
    public static ClientPacketListener of(Player serverPlayer) {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.player != null && mc.player.getUUID().equals(serverPlayer.getUUID()) ? mc.getConnection() : null;
    }

    public RegistryAccess registryAccess() {
        return minecraft.level.registryAccess();
    }

    /** Packets are handled in order on the client thread, so each handler is queued. */
    private void handle(Consumer<Minecraft> handler) {
        minecraft.execute(() -> {
            if (minecraft.getConnection() == this) handler.accept(minecraft);
        });
    }

    /** The server opened a menu: make the client menu (from the extra data, if any) and its screen. */
    public void handleOpenScreen(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        handle(mc -> MenuScreens.create(type, mc, containerId, title, extraData));
    }

    public void handleContainerSetData(int containerId, int id, int value) {
        handle(mc -> {
            AbstractContainerMenu menu = mc.player.containerMenu;
            if (menu.containerId == containerId) menu.setData(id, value);
        });
    }

    public void handleContainerSetSlot(int containerId, int slot, ItemStack stack) {
        ItemStack copy = stack.copy();
        handle(mc -> {
            AbstractContainerMenu menu = mc.player.containerMenu;
            if (menu.containerId == containerId && slot >= 0 && slot < menu.slots.size()) menu.getSlot(slot).set(copy);
        });
    }

    /** The offers of the trader whose menu is open (sent after the merchant menu opens). */
    public void handleMerchantOffers(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {
        MerchantOffers copy = new MerchantOffers();
        copy.addAll(offers);
        handle(mc -> {
            if (mc.player.containerMenu instanceof MerchantMenu menu && menu.containerId == containerId) {
                menu.setOffers(copy);
                menu.setMerchantLevel(level);
                menu.setXp(xp);
                menu.setShowProgressBar(showProgress);
                menu.setCanRestock(canRestock);
            }
        });
    }

    public void handleContainerClose(int containerId) {
        handle(mc -> {
            if (mc.player.containerMenu.containerId == containerId) mc.player.clientSideCloseContainer();
        });
    }
}
