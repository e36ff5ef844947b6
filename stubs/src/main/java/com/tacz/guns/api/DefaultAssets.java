// Stand-in for TACZ's DefaultAssets (not the real class): ids of the default table and the empty attachment.
package com.tacz.guns.api;

import net.minecraft.resources.ResourceLocation;

public final class DefaultAssets {
    public static final ResourceLocation DEFAULT_BLOCK_ID = ResourceLocation.fromNamespaceAndPath("tacz", "gun_smith_table");
    public static final ResourceLocation EMPTY_ATTACHMENT_ID = ResourceLocation.fromNamespaceAndPath("tacz", "empty");

    private DefaultAssets() {}

    public static boolean isEmptyAttachmentId(ResourceLocation id) {
        return EMPTY_ATTACHMENT_ID.equals(id);
    }
}
