// Stand-in for Iron's Spells' ISpellContainer (not the real interface): the spells an item holds, kept in the stack's custom data.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;
import io.redspace.ironsspellbooks.item.SpellBook;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    static boolean isSpellContainer(ItemStack stack) {
        return stack != null && (stack.getItem() instanceof SpellBook || SpellContainer.hasData(stack));
    }

    static ISpellContainer get(ItemStack stack) {
        return isSpellContainer(stack) ? SpellContainer.read(stack) : null;
    }

    static ISpellContainer getOrCreate(ItemStack stack) {
        return SpellContainer.read(stack);
    }

    static void set(ItemStack stack, ISpellContainer container) {
        SpellContainer.write(stack, container);
    }

    int getMaxSpellCount();

    List<SpellSlot> getActiveSpells();

    ISpellContainerMutable mutableCopy();
}
