// Stand-in for Minecraft's ItemRenderer (not the real class): only the model lookup, naming the texture by the game's convention.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** Item models use textures/item/<id>.png, block items their block's textures/block/<id>.png. */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String folder = stack.getItem() instanceof BlockItem ? "block/" : "item/";
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), folder + id.getPath())));
        return () -> sprite;
    }
}
