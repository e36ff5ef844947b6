// Stand-in for Iron's Spells' spell container (not the real class): slots of spells with levels, saved as "ISB_Spells" in custom data.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.item.SpellBook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The spells are kept under one key of the stack's custom data, whereas Iron's Spells stores a
 * stack's spell container as its own data component.
 */
public class SpellContainer implements ISpellContainerMutable {
    private static final String KEY = "ISB_Spells";
    private int maxSpells;
    private final List<SpellSlot> slots;

    public SpellContainer(int maxSpells, List<SpellSlot> slots) {
        this.maxSpells = maxSpells;
        this.slots = new ArrayList<>(slots);
    }

    private static CompoundTag tag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    public static boolean hasData(ItemStack stack) {
        return tag(stack).contains(KEY);
    }

    public static SpellContainer read(ItemStack stack) {
        CompoundTag root = tag(stack);
        if (!root.contains(KEY)) {
            return new SpellContainer(stack.getItem() instanceof SpellBook book ? book.getMaxSpellSlots() : 1, List.of());
        }
        CompoundTag data = root.getCompound(KEY);
        List<SpellSlot> slots = new ArrayList<>();
        ListTag list = data.getList("data", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            AbstractSpell spell = SpellRegistry.getSpell(entry.getString("id"));
            if (spell != SpellRegistry.none()) {
                slots.add(new SpellSlot(spell, entry.getInt("index"), entry.getInt("level"), entry.getBoolean("locked")));
            }
        }
        return new SpellContainer(data.getInt("maxSpells"), slots);
    }

    public static void write(ItemStack stack, ISpellContainer container) {
        CompoundTag data = new CompoundTag();
        data.putInt("maxSpells", container.getMaxSpellCount());
        ListTag list = new ListTag();
        for (SpellSlot slot : container.getActiveSpells()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", slot.getSpell().getSpellId());
            entry.putInt("index", slot.index());
            entry.putInt("level", slot.getLevel());
            entry.putBoolean("locked", slot.locked());
            list.add(entry);
        }
        data.put("data", list);
        CompoundTag root = tag(stack);
        root.put(KEY, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    @Override public int getMaxSpellCount() { return maxSpells; }
    @Override public List<SpellSlot> getActiveSpells() { return List.copyOf(slots); }
    @Override public ISpellContainerMutable mutableCopy() { return new SpellContainer(maxSpells, slots); }
    @Override public void setMaxSpellCount(int maxSpells) { this.maxSpells = maxSpells; }
    @Override public ISpellContainer toImmutable() { return new SpellContainer(maxSpells, slots); }

    /** Adds the spell in the first free slot; refused when full or already held. */
    @Override
    public boolean addSpell(AbstractSpell spell, int level, boolean locked) {
        if (slots.size() >= maxSpells || slots.stream().anyMatch(s -> s.getSpell() == spell)) return false;
        int index = 0;
        while (true) {
            int candidate = index;
            if (slots.stream().noneMatch(s -> s.index() == candidate)) break;
            index++;
        }
        slots.add(new SpellSlot(spell, index, level, locked));
        return true;
    }
}
