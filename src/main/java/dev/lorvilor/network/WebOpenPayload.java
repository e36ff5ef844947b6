/*
 * Sends one server address string. write passes it through LordPayload.cut(server, 128) before the
 * 128-limit writeUtf, and read uses the same limit.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** Carries the server address for the client's web view. */
public record WebOpenPayload(String server) implements Net.Message {
    public static final String ID = "web_open";

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(LordPayload.cut(server, 128), 128);
    }

    public static WebOpenPayload read(FriendlyByteBuf buffer) {
        return new WebOpenPayload(buffer.readUtf(128));
    }
}
