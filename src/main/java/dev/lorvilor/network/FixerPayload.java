/*
 * Encodes a fixer's offer list: entity id, seconds left, a limit, then rows of faction, name,
 * colour, value and a list of item, count and have triples. write sends each list as a VarInt
 * count followed by its elements. read mirrors that order, clamps both counts and freezes the
 * lists with List.copyOf.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** S2C: a fixer's priced offers, one row per faction. */
public record FixerPayload(int entityId, int secondsLeft, int limit, List<FixerPayload.Row> rows)
        implements Net.Message {

    public static final String ID = "fixer";

    public record Price(String item, int count, int have) {}

    public record Row(String faction, String name, int color, int value, List<Price> price) {
        /**
         * True only when every price line has at least its count in hand. For example, have 3
         * against count 5 fails. A row with an empty price list is affordable.
         */
        public boolean affordable() {
            for (var cost : price) if (cost.have() < cost.count()) return false;
            return true;
        }
    }

    @Override
    public void write(FriendlyByteBuf b) {
        b.writeVarInt(entityId);
        b.writeVarInt(secondsLeft);
        // limit goes as a fixed four-byte int among VarInts, so read must use readInt at the same
        // position.
        b.writeInt(limit);
        b.writeVarInt(rows.size());
        for (var row : rows) {
            b.writeUtf(row.faction(), 64);
            b.writeUtf(row.name(), 64);
            b.writeInt(row.color());
            b.writeInt(row.value());
            b.writeVarInt(row.price().size());
            for (var price : row.price()) {
                b.writeUtf(price.item(), 128);
                b.writeVarInt(price.count());
                b.writeVarInt(price.have());
            }
        }
    }

    public static FixerPayload read(FriendlyByteBuf b) {
        int entity = b.readVarInt(), seconds = b.readVarInt(), limit = b.readInt();
        // Clamping to 256 bounds the allocation. write applies no cap, so from a longer list only
        // the first 256 rows are decoded.
        int n = Math.min(b.readVarInt(), 256);
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String faction = b.readUtf(64), name = b.readUtf(64);
            int color = b.readInt(), value = b.readInt();
            // Price lines are clamped the same way, to 8 per row.
            int p = Math.min(b.readVarInt(), 8);
            List<Price> price = new ArrayList<>(p);
            for (int j = 0; j < p; j++)
                price.add(new Price(b.readUtf(128), b.readVarInt(), b.readVarInt()));
            rows.add(new Row(faction, name, color, value, List.copyOf(price)));
        }
        return new FixerPayload(entity, seconds, limit, List.copyOf(rows));
    }
}
