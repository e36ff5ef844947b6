// Stand-in for NeoForge's PacketDistributor (not the real class): sends payloads to players or the server through NetworkRegistry.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    /** How far (in blocks) players are taken to track an entity. */
    private static final double TRACKING_RANGE = 160;

    private PacketDistributor() {}

    /** From the client to the server, with the client's player as the sender. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = NetworkRegistry.getClientPlayer();
        NetworkRegistry.send(payload, false, sender);
        for (CustomPacketPayload p : payloads) NetworkRegistry.send(p, false, sender);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.send(payload, true, player);
        for (CustomPacketPayload p : payloads) NetworkRegistry.send(p, true, player);
    }
}
