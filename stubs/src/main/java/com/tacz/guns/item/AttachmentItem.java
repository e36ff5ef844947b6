// Stand-in for TACZ's attachment item (not the real class): one item for every attachment, the id in the stack data.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IAttachment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AttachmentItem extends Item implements IAttachment {
    public AttachmentItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override public ResourceLocation getAttachmentId(ItemStack attachment) { return StackData.id(attachment, "AttachmentId"); }
    @Override public void setAttachmentId(ItemStack attachment, ResourceLocation id) { StackData.edit(attachment, t -> t.putString("AttachmentId", id.toString())); }
}
