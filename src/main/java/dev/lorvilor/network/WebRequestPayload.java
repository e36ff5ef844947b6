/*
 * Carries one piece of a chunked request. id groups the pieces, part and parts give the piece's
 * position and the total, and data holds raw bytes. action goes through LordPayload.cut with 64
 * before writing. read bounds the array at WebData.PART_BYTES, so larger chunks fail to decode.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;
import dev.lorvilor.web.WebData;

import net.minecraft.network.FriendlyByteBuf;

/** One chunk of a web request, split into numbered parts. */
public record WebRequestPayload(int id, String action, int part, int parts, byte[] data) implements Net.Message {
    public static final String ID = "web_request";

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(id);
        buffer.writeUtf(LordPayload.cut(action, 64), 64);
        buffer.writeVarInt(part);
        buffer.writeVarInt(parts);
        buffer.writeByteArray(data);
    }

    public static WebRequestPayload read(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, which matches write's order: id, action, part,
        // parts, data.
        return new WebRequestPayload(buffer.readVarInt(), buffer.readUtf(64), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readByteArray(WebData.PART_BYTES));
    }
}
