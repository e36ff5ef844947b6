package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** A PNG painted for a faction's banner, or a reset flag that clears it. */
public record BannerPaintingPayload(boolean reset, String faction, byte[] png) implements Net.Message {

    public static final String ID = "banner_painting";

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeBoolean(reset);
        b.writeUtf(faction, 64);
        // The PNG is written even when reset is set, so it must not be null; an empty array is
        // enough.
        b.writeByteArray(png);
    }

    public static BannerPaintingPayload read(FriendlyByteBuf b) {
        // Reads must follow write order. Images over 65,536 bytes are rejected on read, so senders
        // must keep within that.
        return new BannerPaintingPayload(b.readBoolean(), b.readUtf(64), b.readByteArray(65_536));
    }
}
