// Stand-in for Minecraft's LootTable (not the real class): weighted item pools read from a loot table JSON.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) { this.pools = pools; }

    /**
     * Reads the plain form: {"pools":[{"rolls": n | {"min","max"}, "entries":[{"type":"minecraft:item","name":id,"weight":w,
     * "functions":[{"function":"minecraft:set_count","count": n | {"min","max"}}]}]}]}. Other entry types and functions are skipped.
     */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        for (JsonElement p : array(json, "pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : array(pool, "entries")) {
                JsonObject entry = e.getAsJsonObject();
                String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
                boolean empty = type.endsWith("empty");
                if (!empty && !type.endsWith("item")) continue;
                Item item = empty ? Items.AIR : BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()));
                int[] count = {1, 1};
                for (JsonElement f : array(entry, "functions")) {
                    JsonObject fn = f.getAsJsonObject();
                    if (fn.get("function").getAsString().endsWith("set_count")) count = range(fn.get("count"));
                }
                entries.add(new Entry(item, entry.has("weight") ? entry.get("weight").getAsInt() : 1, count[0], count[1]));
            }
            // Pool bonus_rolls and any conditions are not read, so every pool and entry always
            // applies, unlike Minecraft.
            int[] rolls = pool.has("rolls") ? range(pool.get("rolls")) : new int[]{1, 1};
            pools.add(new Pool(rolls[0], rolls[1], entries));
        }
        return new LootTable(pools);
    }
    private static JsonArray array(JsonObject o, String key) { return o.has(key) ? o.getAsJsonArray(key) : new JsonArray(); }
    private static int[] range(JsonElement e) {
        if (e.isJsonPrimitive()) { int v = (int) e.getAsFloat(); return new int[]{v, v}; }
        JsonObject o = e.getAsJsonObject();
        return new int[]{(int) o.get("min").getAsFloat(), (int) o.get("max").getAsFloat()};
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : pools) pool.roll(random, out);
        return out;
    }
    /** Puts the rolled stacks into random empty slots of the container. */
    public void fill(Container container, LootParams params, long seed) {
        RandomSource random = RandomSource.create(seed);
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).isEmpty()) free.add(i);
        for (int i = free.size() - 1; i > 0; i--) Collections.swap(free, i, random.nextInt(i + 1));
        // Each stack fills one slot whole, and stacks left over once the free slots run out are
        // dropped silently, whereas Minecraft's fill also splits stacks across spare empty slots
        // and logs an overfilled container.
        for (ItemStack stack : getRandomItems(params, random)) {
            if (free.isEmpty()) break;
            container.setItem(free.remove(free.size() - 1), stack);
        }
    }

    private record Entry(Item item, int weight, int min, int max) {
    }

    private record Pool(int minRolls, int maxRolls, List<Entry> entries) {
        void roll(RandomSource random, List<ItemStack> out) {
            int total = entries.stream().mapToInt(Entry::weight).sum();
            if (total <= 0) return;
            int rolls = minRolls + (maxRolls > minRolls ? random.nextInt(maxRolls - minRolls + 1) : 0);
            for (int r = 0; r < rolls; r++) {
                int pick = random.nextInt(total);
                for (Entry e : entries) {
                    if ((pick -= e.weight) >= 0) continue;
                    int count = e.min + (e.max > e.min ? random.nextInt(e.max - e.min + 1) : 0);
                    // A count above the item's stack limit stays one stack, whereas Minecraft's
                    // loot tables split such counts into full stacks.
                    if (e.item != Items.AIR && count > 0) out.add(new ItemStack(e.item, count));
                    break;
                }
            }
        }
    }
}
