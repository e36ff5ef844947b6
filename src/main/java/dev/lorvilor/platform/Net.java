/*
 * Declares typed custom payload messages once and turns them into NeoForge payload registrations.
 * toClient and toServer record a Definition per message class, which is both listed for register
 * and indexed by class for sending, so register must run during the payload registration event
 * after every definition has been added. Sending looks up the definition by the message's runtime
 * class and wraps the message in a payload carrying that definition's type. The registered codec
 * then uses the message's write and the definition's reader for the wire body.
 */
package dev.lorvilor.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Custom network messages. Each message type declares a decoder, a direction,
 * and a handler once; the payload registration and sending are wrapped here.
 */
public final class Net {
    /**
     * Version string given to the payload registrar for every message registered here.
     */
    private static final String VERSION = "1";

    private Net() {
    }

    /** A custom-payload message body; {@code write} is the wire encoder. */
    public interface Message {
        void write(FriendlyByteBuf buf);
    }

    /**
     * Registers a server-to-client message.
     *
     * @param id     channel path under the mod namespace
     * @param reader decoder matching {@code write}
     */
    public static <T extends Message> void toClient(String id, Class<T> type,
            Function<FriendlyByteBuf, T> reader, Consumer<T> handler) {
        // Client handlers take no player, so this adapter ignores the second argument, which is
        // null on this path.
        add(new Definition<>(id, type, reader, true, (message, player) -> handler.accept(message)));
    }

    /** Registers a client-to-server message; the handler also gets the sending player. */
    public static <T extends Message> void toServer(String id, Class<T> type,
            Function<FriendlyByteBuf, T> reader, BiConsumer<T, ServerPlayer> handler) {
        add(new Definition<>(id, type, reader, false, handler));
    }

    public static void sendToPlayer(ServerPlayer player, Message message) {
        PacketDistributor.sendToPlayer(player, wrap(message));
    }

    public static void sendToServer(Message message) {
        PacketDistributor.sendToServer(wrap(message));
    }

    /** True when the player's connection has this message channel registered. */
    public static boolean canSend(ServerPlayer player, Class<? extends Message> type) {
        // Throws if the class was never registered. This check is needed because register marks
        // the channels optional, so a connected player may lack them.
        return player.connection.hasChannel(definition(type).payloadType);
    }

    /** Registers every defined message with the payload registrar. */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION).optional();
        for (Definition<?> definition : DEFINITIONS) {
            definition.register(registrar);
        }
    }

    /**
     * Keeps add order, so register visits definitions in the order they were declared; BY_CLASS
     * serves the lookups when sending.
     */
    private static final List<Definition<?>> DEFINITIONS = new ArrayList<>();
    private static final Map<Class<?>, Definition<?>> BY_CLASS = new HashMap<>();

    private static void add(Definition<?> definition) {
        // Registering the same class twice fails here before the definition reaches the list, so
        // neither collection holds a duplicate.
        if (BY_CLASS.putIfAbsent(definition.type, definition) != null) {
            throw new IllegalStateException("Message registered twice: " + definition.type.getName());
        }
        DEFINITIONS.add(definition);
    }

    private static <T extends Message> Definition<T> definition(Class<T> type) {
        Definition<T> definition = (Definition<T>) BY_CLASS.get(type);
        if (definition == null) {
            throw new IllegalStateException("Message not registered: " + type.getName());
        }
        return definition;
    }

    private static <T extends Message> Wrapped<T> wrap(T message) {
        // Looked up by the exact runtime class, so a subclass of a registered message throws
        // unless it is registered itself.
        Definition<T> definition = definition((Class<T>) message.getClass());
        return new Wrapped<>(definition.payloadType, message);
    }

    private record Wrapped<T extends Message>(CustomPacketPayload.Type<Wrapped<T>> payloadType, T message)
            implements CustomPacketPayload {
        @Override
        public CustomPacketPayload.Type<Wrapped<T>> type() {
            return payloadType;
        }
    }

    private static final class Definition<T extends Message> {
        private final Class<T> type;
        private final Function<FriendlyByteBuf, T> reader;
        private final boolean toClient;
        private final BiConsumer<T, ServerPlayer> handler;
        private final CustomPacketPayload.Type<Wrapped<T>> payloadType;

        private Definition(String id, Class<T> type, Function<FriendlyByteBuf, T> reader,
                boolean toClient, BiConsumer<T, ServerPlayer> handler) {
            this.type = type;
            this.reader = reader;
            this.toClient = toClient;
            this.handler = handler;
            // Built once per definition, so the same Type object is reused for every wrapped
            // payload of this message.
            this.payloadType = new CustomPacketPayload.Type<>(Ids.of("lorvilor", id));
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void register(PayloadRegistrar registrar) {
            // Encoding writes only the message body through write, and decoding calls reader and
            // rewraps the result with this definition's type, so reader must consume exactly the
            // bytes write produced.
            StreamCodec<FriendlyByteBuf, Wrapped<T>> codec = StreamCodec.of(
                    (buf, wrapped) -> wrapped.message().write(buf),
                    buf -> new Wrapped<>(payloadType, reader.apply(buf)));
            if (toClient) {
                registrar.playToClient(payloadType, codec,
                        (wrapped, ctx) -> handler.accept(wrapped.message(), null));
            } else {
                registrar.playToServer(payloadType, codec,
                        (wrapped, ctx) -> {
                            // Messages whose context player is not a ServerPlayer are dropped
                            // without calling the handler.
                            Player sender = ctx.player();
                            if (sender instanceof ServerPlayer serverPlayer) {
                                handler.accept(wrapped.message(), serverPlayer);
                            }
                        });
            }
        }
    }
}
