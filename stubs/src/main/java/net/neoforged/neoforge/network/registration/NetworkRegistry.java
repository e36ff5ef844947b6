// Stand-in for NeoForge's NetworkRegistry (not the real class): the registered payload channels and the in-process round trip.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NetworkRegistry {
    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {}

    private record Context(Player player) implements IPayloadContext {}

    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    /** The server player whose client runs in this process (the one the host logged the client in as), or null. */
    public static ServerPlayer getClientPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null || minecraft.player == null ? null : minecraft.player.serverPlayer();
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {
        if (CHANNELS.putIfAbsent(type.id(), new Channel<>(codec, toClient, toServer)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    /** Whether the other side knows this channel; in one process that is whether it is registered. */
    public static boolean hasChannel(ResourceLocation id) { return CHANNELS.containsKey(id); }

    public static boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }

    /**
     * Encodes the payload with its codec, decodes a fresh copy and hands it to the other side's handler: client-bound
     * ones go on the client task queue when addressed to the client's player, server-bound ones run now as that player.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void send(T payload, boolean toClient, ServerPlayer player) {
        Channel<T> channel = (Channel<T>) CHANNELS.get(payload.type().id());
        if (channel == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        IPayloadHandler<T> handler = toClient ? channel.toClient() : channel.toServer();
        if (handler == null) throw new IllegalStateException("Payload " + payload.type().id() + " cannot be sent " + (toClient ? "to a client" : "to the server"));
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegistryAccess access = server == null ? null : server.registryAccess();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        channel.codec().encode(buf, payload);
        T copy = channel.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        if (!toClient) {
            if (player != null) handler.handle(copy, new Context(player));
        } else if (player != null && player == getClientPlayer()) {
            // Players without a client here (other logins of the host) get nothing, as their game is not running.
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.execute(() -> handler.handle(copy, new Context(minecraft.player)));
        }
    }
}
