/*
 * Carries a player's reputation with each faction, plus their team name and color, to the client.
 * Names are cut to 64 characters and the team to 32 before writing. Values are shifted by 10,000
 * on the wire, and read caps the entry count at 256.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Репутация игрока по фракциям (с сабфракциями) и его команда. */
public record ReputationPayload(List<Entry> entries, String team, int teamColor) implements Net.Message {
    public static final String ID = "reputation";

    public record Entry(String name, int color, int value, boolean sub) {}

    /**
     * Sent when reputation is disabled: no entries, no team, color 0.
     */
    public static final ReputationPayload EMPTY = new ReputationPayload(List.of(), "", 0);

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entries.size());
        for (Entry e : entries) {
            // Cutting to 64 characters keeps the string within the writeUtf limit and matches
            // readUtf(64). A 70-character name sends its first 64.
            buf.writeUtf(e.name().length() > 64 ? e.name().substring(0, 64) : e.name(), 64);
            buf.writeInt(e.color());
            // Example: -250 is written as 9750 and read back as 9750 - 10,000 = -250.
            buf.writeVarInt(e.value() + 10_000);   // сдвиг, чтобы в VarInt шло неотрицательное число
            buf.writeBoolean(e.sub());
        }
        buf.writeUtf(team.length() > 32 ? team.substring(0, 32) : team, 32);
        buf.writeInt(teamColor);
    }

    public static ReputationPayload read(FriendlyByteBuf buf) {
        int n = Math.min(buf.readVarInt(), 256);
        List<Entry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new Entry(buf.readUtf(64), buf.readInt(), buf.readVarInt() - 10_000, buf.readBoolean()));
        // The team name and color are read after the entry loop, matching the write order.
        return new ReputationPayload(List.copyOf(out), buf.readUtf(32), buf.readInt());
    }
}
