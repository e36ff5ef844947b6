/*
 * Client request to pick one perk for a war, carried as two VarInts: war id, then index.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** N-й вариант в оффере ({@link PerkOfferPayload}). */
public record PerkChoosePayload(int warId, int index) implements Net.Message {
    public static final String ID = "perk_choose";

    @Override
    public void write(FriendlyByteBuf buf) {
        // write and read must use the same order: warId first, then index.
        buf.writeVarInt(warId); buf.writeVarInt(index);
    }

    public static PerkChoosePayload read(FriendlyByteBuf buf) {
        return new PerkChoosePayload(buf.readVarInt(), buf.readVarInt());
    }
}
