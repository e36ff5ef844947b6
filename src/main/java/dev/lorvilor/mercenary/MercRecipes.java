package dev.lorvilor.mercenary;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * Per-slot crafting config for a mercenary: nine slots, each holding a desired result (one copied item), the
 * crafting recipe behind it with its 3×3 pattern, and a target count (1–512).
 */
public class MercRecipes implements INBTSerializable<CompoundTag> {

    public static final int SLOTS = 9;
    public static final int MAX_TARGET = 512;
    public static final int DEFAULT_TARGET = 1;
    public static final int STEP_SMALL = 1;
    public static final int STEP_BIG = 16;

    private final ItemStack[] results = new ItemStack[SLOTS];
    private final ResourceLocation[] recipes = new ResourceLocation[SLOTS];
    private final int[] targets = new int[SLOTS];
    /**
     * The second index covers the nine cells of the 3×3 grid. It shares the value of SLOTS, so
     * changing SLOTS changes the grid size too.
     */
    private final ItemStack[][] patterns = new ItemStack[SLOTS][SLOTS];
    /**
     * This is neither copied by copyFrom nor saved, so it counts changes on this instance only.
     */
    private int revision;

    public MercRecipes() {
        // Every slot starts as EMPTY rather than null; the other methods call isEmpty with no null
        // check.
        for (int slot = 0; slot < SLOTS; slot++) {
            clear(slot);
        }
    }

    public MercRecipes copy() {
        MercRecipes copy = new MercRecipes();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(MercRecipes other) {
        for (int slot = 0; slot < SLOTS; slot++) {
            // Stacks are copied so edits to one config never reach the other.
            results[slot] = other.results[slot].copy();
            recipes[slot] = other.recipes[slot];
            targets[slot] = other.targets[slot];
            for (int i = 0; i < SLOTS; i++) {
                patterns[slot][i] = other.patterns[slot][i].copy();
            }
        }
    }

    /** Whether both configs hold the same result, recipe, target and pattern at the slot. */
    public boolean sameAs(MercRecipes other, int slot) {
        if (!ItemStack.matches(results[slot], other.results[slot])
                || !Objects.equals(recipes[slot], other.recipes[slot])) {
            return false;
        }
        // Empty slots compare equal whatever target or pattern they hold.
        if (results[slot].isEmpty()) {
            return true;
        }
        if (targets[slot] != other.targets[slot]) {
            return false;
        }
        for (int i = 0; i < SLOTS; i++) {
            if (!ItemStack.matches(patterns[slot][i], other.patterns[slot][i])) {
                return false;
            }
        }
        return true;
    }

    /** Marks the config changed by bumping its revision. */
    public void changed() {
        revision++;
    }

    /** A change counter bumped by {@link #changed()}. */
    public int revision() {
        return revision;
    }

    public ItemStack result(int slot) {
        return results[slot];
    }

    public ResourceLocation recipe(int slot) {
        return recipes[slot];
    }

    public int target(int slot) {
        return targets[slot];
    }

    public ItemStack[] pattern(int slot) {
        return patterns[slot];
    }

    public boolean isEmpty(int slot) {
        return results[slot].isEmpty();
    }

    /** Sets the desired result alone, dropping the slot's recipe and pattern. */
    public void setResult(int slot, ItemStack result) {
        // A new item (or a cleared slot) starts over at 1; swapping between variants of one item keeps the target.
        if (results[slot].isEmpty() || result.isEmpty() || !ItemStack.isSameItem(results[slot], result)) {
            targets[slot] = DEFAULT_TARGET;
        }
        // The stored result always holds a count of 1.
        results[slot] = result.isEmpty() ? ItemStack.EMPTY : result.copyWithCount(1);
        recipes[slot] = null;
        java.util.Arrays.fill(patterns[slot], ItemStack.EMPTY);
    }

    public void setPattern(int slot, ResourceLocation recipe, ItemStack result, ItemStack[] pattern) {
        // Re-picking the same item keeps the target; a different item restarts at 1.
        if (results[slot].isEmpty() || !ItemStack.isSameItem(results[slot], result)) {
            targets[slot] = DEFAULT_TARGET;
        }
        results[slot] = result.copyWithCount(1);
        recipes[slot] = recipe;
        for (int i = 0; i < SLOTS; i++) {
            // Stored patterns hold a single item per cell.
            patterns[slot][i] = i < pattern.length && !pattern[i].isEmpty()
                    ? pattern[i].copyWithCount(1) : ItemStack.EMPTY;
        }
    }

    public void clear(int slot) {
        results[slot] = ItemStack.EMPTY;
        recipes[slot] = null;
        targets[slot] = DEFAULT_TARGET;
        java.util.Arrays.fill(patterns[slot], ItemStack.EMPTY);
    }

    /**
     * Steps a target by {@link #STEP_SMALL}, or by the big step: up to the next multiple of {@link #STEP_BIG},
     * down to the previous one. The result is clamped to 1..{@link #MAX_TARGET}.
     */
    public void stepTarget(int slot, boolean up, boolean big) {
        int value = targets[slot];
        int next;
        if (!big) {
            next = value + (up ? STEP_SMALL : -STEP_SMALL);
        } else if (up) {
            // Stepping up by a big step: 5 goes to 16, 16 to 32, 20 to 32, and 500 clamps to 512.
            next = value < STEP_BIG ? STEP_BIG : (value / STEP_BIG + 1) * STEP_BIG;
        } else {
            // Stepping down by a big step: 8 or 16 goes to 1, 20 to 16, 32 to 16. Small steps
            // clamp too, so 1 stays at 1.
            next = value <= STEP_BIG ? STEP_SMALL
                    : (value % STEP_BIG == 0 ? value - STEP_BIG : (value / STEP_BIG) * STEP_BIG);
        }
        targets[slot] = Math.max(1, Math.min(MAX_TARGET, next));
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (int slot = 0; slot < SLOTS; slot++) {
            // Empty slots are not written, so on load they stay cleared.
            if (!results[slot].isEmpty()) {
                CompoundTag recipeTag = new CompoundTag();
                recipeTag.putInt("Slot", slot);
                recipeTag.put("Result", results[slot].save(provider));
                recipeTag.putInt("Target", targets[slot]);
                // A pattern is saved only alongside its recipe id.
                if (recipes[slot] != null) {
                    recipeTag.putString("Recipe", recipes[slot].toString());
                    ListTag pattern = new ListTag();
                    for (ItemStack stack : patterns[slot]) {
                        // Empty cells are written as well, so list index still matches grid cell.
                        pattern.add(stack.saveOptional(provider));
                    }
                    recipeTag.put("Pattern", pattern);
                }
                list.add(recipeTag);
            }
        }
        tag.put("Recipes", list);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        for (int slot = 0; slot < SLOTS; slot++) {
            // Clearing first ensures slots absent from the tag load as empty.
            clear(slot);
        }
        ListTag list = tag.getList("Recipes", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag recipeTag = list.getCompound(i);
            int slot = recipeTag.getInt("Slot");
            // Entries with an out-of-range slot are skipped.
            if (slot < 0 || slot >= SLOTS) {
                continue;
            }
            results[slot] = ItemStack.parseOptional(provider, recipeTag.getCompound("Result"));
            // Clamp whatever target the save holds.
            targets[slot] = recipeTag.contains("Target")
                    ? Math.max(1, Math.min(MAX_TARGET, recipeTag.getInt("Target"))) : DEFAULT_TARGET;
            if (recipeTag.contains("Recipe")) {
                // A malformed id parses to null, leaving the slot without a recipe.
                recipes[slot] = ResourceLocation.tryParse(recipeTag.getString("Recipe"));
                ListTag pattern = recipeTag.getList("Pattern", Tag.TAG_COMPOUND);
                // A short pattern list leaves the remaining cells empty; extra entries are
                // ignored.
                for (int s = 0; s < SLOTS && s < pattern.size(); s++) {
                    patterns[slot][s] = ItemStack.parseOptional(provider, pattern.getCompound(s));
                }
            }
        }
    }
}
