/*
 * Carries one seller's offer list to one player. write emits the header fields, then a var-int row
 * count, then each row's fields. read consumes them in exactly that order, so a new field must go
 * in the same position in both methods. Item stacks go through the Stacks helpers, and the left
 * count is sent shifted by one. read decodes at most 64 rows and returns an unmodifiable copy.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;
import dev.lorvilor.platform.Stacks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** A seller's wares pushed to one player, as trades or orders. */
public record TradePayload(
        int entityId,
        String title,
        String subtitle,
        int color,
        long marks,
        String note,
        List<Row> rows) implements Net.Message {
    /**
     * Values for Row.kind. They go on the wire as plain var-ints, so these numbers are themselves
     * the encoding.
     */
    public static final int TRADE = 0;
    public static final int ORDER = 1;
    public static final String ID = "trade";

    /** One line of wares; {@code kind} is {@link TradePayload#TRADE} or {@link TradePayload#ORDER}. */
    public record Row(
            int index,
            int kind,
            long coins,
            ItemStack itemA,
            ItemStack itemB,
            ItemStack result,
            long gain,
            int left,
            boolean affordable,
            String info) {}

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        // The string caps here (96, 128, 128, and 64 per row) must equal those in read; writeUtf
        // rejects a longer string instead of cutting it.
        buffer.writeUtf(title, 96);
        buffer.writeUtf(subtitle, 128);
        buffer.writeInt(color);
        buffer.writeVarLong(marks);
        buffer.writeUtf(note, 128);

        // The count comes before the rows because read needs it to know how many rows to consume.
        buffer.writeVarInt(rows.size());
        for (Row row : rows) {
            buffer.writeVarInt(row.index());
            buffer.writeVarInt(row.kind());
            buffer.writeVarLong(row.coins());
            Stacks.write(buffer, row.itemA());
            Stacks.write(buffer, row.itemB());
            Stacks.write(buffer, row.result());
            buffer.writeVarLong(row.gain());
            // shifted by one so that -1 fits the unsigned var-int
            buffer.writeVarInt(row.left() + 1);
            buffer.writeBoolean(row.affordable());
            buffer.writeUtf(row.info(), 64);
        }
    }

    public static TradePayload read(FriendlyByteBuf buffer) {
        int entityId = buffer.readVarInt();
        String title = buffer.readUtf(96);
        String subtitle = buffer.readUtf(128);
        int color = buffer.readInt();
        long marks = buffer.readVarLong();
        String note = buffer.readUtf(128);

        // Only the first 64 rows are decoded; if a larger count arrives, the remaining row bytes
        // are not read.
        int size = Math.min(buffer.readVarInt(), 64);
        List<Row> rows = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int index = buffer.readVarInt();
            int kind = buffer.readVarInt();
            long coins = buffer.readVarLong();
            ItemStack itemA = Stacks.read(buffer);
            ItemStack itemB = Stacks.read(buffer);
            ItemStack result = Stacks.read(buffer);
            long gain = buffer.readVarLong();
            // Undoes the write-side shift: a left of -1 travels as 0 and reads back as -1, and a
            // left of 5 travels as 6.
            int left = buffer.readVarInt() - 1;
            boolean affordable = buffer.readBoolean();
            String info = buffer.readUtf(64);
            rows.add(new Row(index, kind, coins, itemA, itemB, result, gain, left, affordable, info));
        }
        // List.copyOf makes the decoded rows unmodifiable.
        return new TradePayload(entityId, title, subtitle, color, marks, note, List.copyOf(rows));
    }
}
