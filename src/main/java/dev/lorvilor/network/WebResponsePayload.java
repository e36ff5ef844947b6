/*
 * Carries one piece of a chunked response, chunked like a request but with no action. It sends id,
 * part and parts as var-ints, then the byte array. read takes them in the same order and caps the
 * array at WebData.PART_BYTES.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;
import dev.lorvilor.web.WebData;

import net.minecraft.network.FriendlyByteBuf;

/** One chunk of a web response, split into numbered parts. */
public record WebResponsePayload(int id, int part, int parts, byte[] data) implements Net.Message {
    public static final String ID = "web_response";

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(id);
        buffer.writeVarInt(part);
        buffer.writeVarInt(parts);
        buffer.writeByteArray(data);
    }

    public static WebResponsePayload read(FriendlyByteBuf buffer) {
        // Left-to-right evaluation keeps these reads in write's field order.
        return new WebResponsePayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readByteArray(WebData.PART_BYTES));
    }
}
