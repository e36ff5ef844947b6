/*
 * Encodes a lord-house screen snapshot: header fields and balances, two upgrade-row lists, a
 * locked message, up to 16 quests and a quest hint. writeRows and readRows share one layout for
 * both upgrade lists. Quest strings and the locked and hint strings pass through cut, which maps
 * null to empty and trims to the cap. Upgrade-row strings are written as given. read clamps both
 * list kinds to 16 and freezes them with List.copyOf.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** S2C: snapshot for a lord-house screen. */
public record LordPayload(int entityId, String title, String settlement, String faction,
        int color, long marks, int copper, int copperPerMark, int score,
        List<LordPayload.Upgrade> upgrades, List<LordPayload.Upgrade> services,
        String locked, List<LordPayload.Quest> quests, String questHint) implements Net.Message {

    public static final String ID = "lord";

    public record Upgrade(String id, String name, int level, int max,
            String now, String next, long cost) {}

    public record Quest(String key, int type, int state, String title, String text, String detail,
            long coins, int reputation, String icon) {}

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeVarInt(entityId);
        b.writeUtf(title, 64);
        b.writeUtf(settlement, 64);
        b.writeUtf(faction, 64);
        b.writeInt(color);
        b.writeVarLong(marks);
        b.writeVarInt(copper);
        b.writeVarInt(copperPerMark);
        b.writeVarInt(score);
        writeRows(b, upgrades);
        writeRows(b, services);
        b.writeUtf(cut(locked, 256), 256);
        // Only the first 16 quests are sent, matching the clamp in read. The count is taken from
        // this trimmed view, so it always equals the number of quests written.
        var sent = quests.size() > 16 ? quests.subList(0, 16) : quests;
        b.writeVarInt(sent.size());
        for (var q : sent) {
            b.writeUtf(cut(q.key(), 64), 64);
            b.writeVarInt(q.type());
            b.writeVarInt(q.state());
            b.writeUtf(cut(q.title(), 128), 128);
            b.writeUtf(cut(q.text(), 256), 256);
            b.writeUtf(cut(q.detail(), 512), 512);
            b.writeVarLong(q.coins());
            b.writeVarInt(q.reputation());
            b.writeUtf(cut(q.icon(), 128), 128);
        }
        b.writeUtf(cut(questHint, 256), 256);
    }

    /**
     * Null becomes an empty string, and a longer value keeps its first max characters. For
     * example, a 300-character text cut at 256 keeps 256.
     */
    static String cut(String value, int max) {
        return value == null ? "" : value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Rows are neither capped nor passed through cut. The caller must keep each list at 16 rows or
     * fewer, and the strings within 32, 64 and 128 characters, or writeUtf throws.
     */
    private static void writeRows(FriendlyByteBuf b, List<Upgrade> rows) {
        b.writeVarInt(rows.size());
        for (var r : rows) {
            b.writeUtf(r.id(), 32);
            b.writeUtf(r.name(), 64);
            b.writeVarInt(r.level());
            b.writeVarInt(r.max());
            b.writeUtf(r.now(), 128);
            b.writeUtf(r.next(), 128);
            // cost is a fixed eight-byte long, while marks and quest coins use VarLong. readRows
            // must match it with readLong.
            b.writeLong(r.cost());
        }
    }

    private static List<Upgrade> readRows(FriendlyByteBuf b) {
        // The clamp bounds the allocation. With more than 16 rows written, the excess stays unread
        // in the buffer.
        int n = Math.min(b.readVarInt(), 16);
        List<Upgrade> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rows.add(new Upgrade(b.readUtf(32), b.readUtf(64),
                b.readVarInt(), b.readVarInt(), b.readUtf(128), b.readUtf(128), b.readLong()));
        return List.copyOf(rows);
    }

    public static LordPayload read(FriendlyByteBuf b) {
        int entity = b.readVarInt();
        String title = b.readUtf(64), settlement = b.readUtf(64), faction = b.readUtf(64);
        int color = b.readInt();
        long marks = b.readVarLong();
        int copper = b.readVarInt(), copperPerMark = b.readVarInt(), score = b.readVarInt();
        List<Upgrade> upgrades = readRows(b), services = readRows(b);
        String locked = b.readUtf(256);
        // This is the same 16 cap that write applies to the quest list.
        int n = Math.min(b.readVarInt(), 16);
        List<Quest> quests = new ArrayList<>(n);
        for (int i = 0; i < n; i++) quests.add(new Quest(b.readUtf(64), b.readVarInt(), b.readVarInt(),
                b.readUtf(128), b.readUtf(256), b.readUtf(512), b.readVarLong(), b.readVarInt(),
                b.readUtf(128)));
        String questHint = b.readUtf(256);
        return new LordPayload(entity, title, settlement, faction, color, marks, copper,
                copperPerMark, score, upgrades, services, locked, List.copyOf(quests), questHint);
    }
}
