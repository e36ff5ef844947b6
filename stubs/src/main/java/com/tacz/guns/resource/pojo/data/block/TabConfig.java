// Stand-in for TACZ's gun smith table tab (not the real class).
package com.tacz.guns.resource.pojo.data.block;

import net.minecraft.resources.ResourceLocation;

public record TabConfig(ResourceLocation id, String name) {
}
