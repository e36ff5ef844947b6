// Stand-in for Iron's Spells' staff item (not the real class): a caster's held staff.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

public class StaffItem extends Item {
    public StaffItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
