/*
 * Carries one war's chest screen. It sends the header fields, then a count-prefixed list of chest
 * offers, then a count-prefixed list of upgrades that reuses LordPayload.Upgrade. read mirrors
 * write call for call, so field order, numeric encodings and string caps must stay in step. read
 * decodes at most 32 offers and 16 upgrades and returns unmodifiable lists.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** The war chest state of one war, with its offers and upgrades. */
public record WarChestPayload(
        int warId,
        String place,
        String against,
        long marks,
        int percent,
        int strength,
        String status,
        int seconds,
        boolean open,
        List<Row> rows,
        List<LordPayload.Upgrade> upgrades) implements Net.Message {
    public static final String ID = "war_chest";

    /** One chest offer. */
    public record Row(
            String id,
            String name,
            int level,
            int max,
            String text,
            String note,
            long cost) {}

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(warId);
        buffer.writeUtf(place, 128);
        buffer.writeUtf(against, 128);
        buffer.writeVarLong(marks);
        buffer.writeVarInt(percent);
        // strength and seconds use fixed four-byte writeInt, while percent is a var-int. read must
        // use the matching calls, or every later field is misread.
        buffer.writeInt(strength);
        buffer.writeUtf(status, 256);
        buffer.writeInt(seconds);
        buffer.writeBoolean(open);

        buffer.writeVarInt(rows.size());
        for (Row row : rows) {
            buffer.writeUtf(row.id(), 32);
            buffer.writeUtf(row.name(), 64);
            buffer.writeVarInt(row.level());
            buffer.writeVarInt(row.max());
            buffer.writeUtf(row.text(), 256);
            buffer.writeUtf(row.note(), 128);
            // cost is a fixed eight-byte long, unlike the var-long marks in the header, so read
            // uses readLong here.
            buffer.writeLong(row.cost());
        }

        // The upgrade list starts only after every offer row, so read must finish all offers
        // before it reads this count.
        buffer.writeVarInt(upgrades.size());
        for (LordPayload.Upgrade upgrade : upgrades) {
            buffer.writeUtf(upgrade.id(), 32);
            buffer.writeUtf(upgrade.name(), 64);
            buffer.writeVarInt(upgrade.level());
            buffer.writeVarInt(upgrade.max());
            buffer.writeUtf(upgrade.now(), 128);
            buffer.writeUtf(upgrade.next(), 128);
            buffer.writeLong(upgrade.cost());
        }
    }

    public static WarChestPayload read(FriendlyByteBuf buffer) {
        int warId = buffer.readVarInt();
        String place = buffer.readUtf(128);
        String against = buffer.readUtf(128);
        long marks = buffer.readVarLong();
        int percent = buffer.readVarInt();
        int strength = buffer.readInt();
        String status = buffer.readUtf(256);
        int seconds = buffer.readInt();
        boolean open = buffer.readBoolean();

        // At most 32 offers are decoded; a larger count leaves the rest of the offer bytes unread,
        // and the upgrade count would then be read from the wrong place.
        int size = Math.min(buffer.readVarInt(), 32);
        List<Row> rows = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates constructor arguments left to right, so these reads run in write's
            // order: id, name, level, max, text, note, cost.
            rows.add(new Row(
                    buffer.readUtf(32),
                    buffer.readUtf(64),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readUtf(256),
                    buffer.readUtf(128),
                    buffer.readLong()));
        }

        // Upgrades are capped at 16, separately from the 32-offer cap.
        int uSize = Math.min(buffer.readVarInt(), 16);
        List<LordPayload.Upgrade> upgrades = new ArrayList<>(uSize);
        for (int i = 0; i < uSize; i++) {
            // Again evaluated left to right, so now and next are read in write's order, both with
            // a 128 cap.
            upgrades.add(new LordPayload.Upgrade(
                    buffer.readUtf(32),
                    buffer.readUtf(64),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readUtf(128),
                    buffer.readUtf(128),
                    buffer.readLong()));
        }
        return new WarChestPayload(warId, place, against, marks, percent, strength, status, seconds, open, List.copyOf(rows), List.copyOf(upgrades));
    }
}
