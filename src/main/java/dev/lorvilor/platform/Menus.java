package dev.lorvilor.platform;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

/** Opening menus whose client side needs extra data. */
public final class Menus {
    private Menus() {
    }

    /**
     * Opens the menu on the server; what {@code extraData} writes reaches the client's menu
     * factory (the fromNetwork constructors) in the same order.
     */
    public static void open(ServerPlayer player, MenuProvider provider,
            Consumer<RegistryFriendlyByteBuf> extraData) {
        player.openMenu(provider, extraData);
    }
}
