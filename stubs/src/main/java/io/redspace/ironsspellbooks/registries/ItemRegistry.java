// Stand-in for Iron's Spells' item registrations (not the real class): spell books and staffs.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.item.StaffItem;

import net.neoforged.neoforge.registries.DeferredRegister;

public final class ItemRegistry {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("irons_spellbooks");

    static {
        ITEMS.register("iron_spell_book", () -> new SpellBook(5));
        ITEMS.register("gold_spell_book", () -> new SpellBook(8));
        for (String book : new String[] {"blaze_spell_book", "ice_spell_book", "evoker_spell_book", "druidic_spell_book",
                "dragonskin_spell_book", "necronomicon_spell_book", "villager_spell_book"}) {
            ITEMS.register(book, () -> new SpellBook(10));
        }
        for (String staff : new String[] {"graybeard_staff", "pyrium_staff", "ice_staff", "lightning_rod", "blood_staff",
                "artificer_cane"}) {
            ITEMS.register(staff, StaffItem::new);
        }
    }

    private ItemRegistry() {}
}
