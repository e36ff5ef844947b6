/*
 * Carries a player's lord quests to the client. Each quest has a title and text, a named place and
 * a target with X/Z coordinates and a dimension, plus coin and reputation rewards. Write sends at
 * most the first 8 entries and read also caps at 8, so both sides agree on the limit.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Список активных квестов лорда; в пакет идут не больше 8 записей. */
public record QuestsPayload(boolean enabled, int max, List<Entry> entries) implements Net.Message {
    /**
     * Sent in place of a quest list when quests are off; its empty list keeps equals-based dedup
     * stable.
     */
    public static final QuestsPayload DISABLED = new QuestsPayload(false, 0, List.of());
    public static final String ID = "quests";

    public record Entry(String key, int type, int state, String title, String text,
                        String place, int placeX, int placeZ, String placeDim,
                        int targetX, int targetZ, String targetDim,
                        long coins, int reputation, String icon) {}

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.writeVarInt(max);
        // Entries past the eighth are dropped here and never reach the client. For example, 11
        // quests send only indices 0 to 7.
        int sent = Math.min(entries.size(), 8);
        buf.writeVarInt(sent);
        for (int i = 0; i < sent; i++) {
            Entry e = entries.get(i);
            // Each string goes through LordPayload.cut with the same limit that writeUtf and the
            // matching readUtf use.
            buf.writeUtf(LordPayload.cut(e.key(), 64), 64);
            buf.writeVarInt(e.type());
            buf.writeVarInt(e.state());
            buf.writeUtf(LordPayload.cut(e.title(), 128), 128);
            buf.writeUtf(LordPayload.cut(e.text(), 256), 256);
            buf.writeUtf(LordPayload.cut(e.place(), 64), 64);
            // Coordinates use fixed 4-byte ints; VarInt would spend 5 bytes on any negative
            // coordinate.
            buf.writeInt(e.placeX());
            buf.writeInt(e.placeZ());
            buf.writeUtf(LordPayload.cut(e.placeDim(), 128), 128);
            buf.writeInt(e.targetX());
            buf.writeInt(e.targetZ());
            buf.writeUtf(LordPayload.cut(e.targetDim(), 128), 128);
            // Coins are a long, so they use VarLong; the reputation reward uses VarInt.
            buf.writeVarLong(e.coins());
            buf.writeVarInt(e.reputation());
            buf.writeUtf(LordPayload.cut(e.icon(), 128), 128);
        }
    }

    public static QuestsPayload read(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        int max = buf.readVarInt();
        // The count comes from the wire and is capped at 8 before it sizes the list.
        int n = Math.min(buf.readVarInt(), 8);
        List<Entry> entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            entries.add(new Entry(buf.readUtf(64), buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(128), buf.readUtf(256), buf.readUtf(64),
                    buf.readInt(), buf.readInt(), buf.readUtf(128),
                    buf.readInt(), buf.readInt(), buf.readUtf(128),
                    buf.readVarLong(), buf.readVarInt(),
                    buf.readUtf(128)));
        }
        return new QuestsPayload(enabled, max, List.copyOf(entries));
    }
}
