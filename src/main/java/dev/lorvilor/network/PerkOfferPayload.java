/*
 * Carries a war's perk offer to the client: the wave, the time left, an auto flag, the selectable
 * options and the perk ids the player already owns. Write sends every option and owned id. Read
 * keeps at most 8 options and 32 owned ids and returns immutable lists.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Оффер перков на волне войны: варианты на выбор и уже имеющиеся перки.
 *  seconds — сколько осталось на решение. */
public record PerkOfferPayload(int warId, int wave, int seconds, boolean auto,
        List<Option> options, List<String> owned) implements Net.Message {
    public static final String ID = "perk_offer";

    /**
     * have holds a per-option count taken from the server side; the read side applies no limit to
     * it.
     */
    public record Option(String id, String name, int rarity, String text, int have) {}

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(warId);
        buf.writeVarInt(wave);
        // A negative time left is sent as 0, so the client never receives a negative countdown.
        buf.writeVarInt(Math.max(0, seconds));
        buf.writeBoolean(auto);
        buf.writeVarInt(options.size());
        for (var o : options) {
            // The maximum lengths given to writeUtf must match the ones readUtf uses: id 32, name
            // 64, text 256.
            buf.writeUtf(o.id(), 32); buf.writeUtf(o.name(), 64);
            buf.writeVarInt(o.rarity()); buf.writeUtf(o.text(), 256);
            buf.writeVarInt(o.have());
        }
        buf.writeVarInt(owned.size());
        for (String id : owned) buf.writeUtf(id, 64);
    }

    public static PerkOfferPayload read(FriendlyByteBuf buf) {
        int warId = buf.readVarInt();
        int wave = buf.readVarInt();
        int seconds = buf.readVarInt();
        boolean auto = buf.readBoolean();
        // The count comes from the wire, so it is capped at 8 before it sizes the list or drives
        // the loop.
        int n = Math.min(buf.readVarInt(), 8);
        List<Option> options = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            options.add(new Option(buf.readUtf(32), buf.readUtf(64),
                    buf.readVarInt(), buf.readUtf(256), buf.readVarInt()));
        int ownedN = Math.min(buf.readVarInt(), 32);
        List<String> owned = new ArrayList<>(ownedN);
        for (int i = 0; i < ownedN; i++) owned.add(buf.readUtf(64));
        return new PerkOfferPayload(warId, wave, seconds, auto,
                List.copyOf(options), List.copyOf(owned));
    }
}
