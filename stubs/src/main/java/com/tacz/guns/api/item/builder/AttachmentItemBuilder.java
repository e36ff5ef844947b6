// Stand-in for TACZ's AttachmentItemBuilder (not the real class).
package com.tacz.guns.api.item.builder;

import com.tacz.guns.init.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AttachmentItemBuilder {
    private ResourceLocation attachmentId;

    private AttachmentItemBuilder() {}

    public static AttachmentItemBuilder create() {
        return new AttachmentItemBuilder();
    }

    public AttachmentItemBuilder setId(ResourceLocation id) { this.attachmentId = id; return this; }

    public ItemStack build() {
        ItemStack stack = new ItemStack(ModItems.ATTACHMENT);
        ModItems.ATTACHMENT.setAttachmentId(stack, attachmentId);
        return stack;
    }
}
