// Stand-in for Minecraft's MerchantScreen (not the real class): the trader's offers (costs, result, sold out) beside the trade slots; picking an offer is not supported.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Offers past the seventh are never shown, because the list does not scroll as the game's list
 * does.
 */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final int VISIBLE_OFFERS = 7;

    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 276;
        this.inventoryLabelX = 107;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        int y = topPos + 18;
        int shown = 0;
        for (MerchantOffer offer : menu.getOffers()) {
            if (shown++ == VISIBLE_OFFERS) break;
            int x = leftPos + 5;
            graphics.renderItem(offer.getCostA(), x, y);
            graphics.renderItemDecorations(font, offer.getCostA(), x, y);
            graphics.renderItem(offer.getCostB(), x + 30, y);
            graphics.renderItemDecorations(font, offer.getCostB(), x + 30, y);
            graphics.renderItem(offer.getResult(), x + 63, y);
            graphics.renderItemDecorations(font, offer.getResult(), x + 63, y);
            if (offer.isOutOfStock()) graphics.drawString(font, "sold out", x + 50, y + 4, 0xFF5555, false);
            y += 20;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}
