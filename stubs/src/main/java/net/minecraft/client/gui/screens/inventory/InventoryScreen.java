// Stand-in for Minecraft's InventoryScreen (not the real class): the player's own inventory with its model.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Unlike the game's inventory screen, it has no recipe book button.
 */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private final Player player;

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatableWithFallback("container.crafting", "Crafting"));
        this.player = player;
        this.titleLabelX = 97;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        renderEntityInInventoryFollowsMouse(graphics, leftPos + 26, topPos + 8, leftPos + 75, topPos + 78, 30, 0.0625F,
                mouseX, mouseY, player);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    /** Records the entity shown in the box (its type and name); its registered renderer runs and its texture is recorded. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        // The scale, yOffset, mouse position and far corner are ignored here; the game draws the
        // entity at that scale, turned toward the mouse and clipped to the box.
        graphics.record("entity", x1, y1, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " " + entity.getName().getString());
        EntityRenderer<? super LivingEntity> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        if (renderer == null) return;
        renderer.render(entity, 0.0F, 1.0F, new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 15728880);
        graphics.record("texture", x1, y1, renderer.getTextureLocation(entity).toString());
    }
}
