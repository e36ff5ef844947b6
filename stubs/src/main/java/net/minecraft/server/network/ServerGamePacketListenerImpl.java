// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real class): a player's connection; what it would show is printed.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }

    /** Titles and subtitles are printed as "[name title] text" / "[name subtitle] text"; other packets show nothing. */
    public void send(Packet<?> packet) {
        String name = player.getGameProfile().getName();
        if (packet instanceof ClientboundSetTitleTextPacket p) System.out.println("[" + name + " title] " + p.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket p) System.out.println("[" + name + " subtitle] " + p.text().getString());
    }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return NetworkRegistry.hasChannel(type); }
    public boolean isDisconnected() { return disconnected; }
    public MinecraftServer getServer() { return server; }
}
