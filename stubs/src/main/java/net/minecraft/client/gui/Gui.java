// Stand-in for Minecraft's Gui (the HUD, not the real class): the ordered HUD layers and NeoForge's status-bar heights.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
    /** Height taken by the status bars left and right above the hotbar; reset each frame as NeoForge does. */
    public int leftHeight = 39;
    public int rightHeight = 39;
    private final GuiLayerManager layers = new GuiLayerManager();

    public Gui() {
        // The vanilla layers draw nothing here; the item name and action bar text go to standard output instead.
        // The status bars (health left, food right) only raise the heights by their row, as NeoForge's do in survival.
        layers.add(VanillaGuiLayers.PLAYER_HEALTH, (graphics, delta) -> leftHeight += survival() ? 10 : 0);
        layers.add(VanillaGuiLayers.FOOD_LEVEL, (graphics, delta) -> rightHeight += survival() ? 10 : 0);
        layers.add(VanillaGuiLayers.SELECTED_ITEM_NAME, (graphics, delta) -> {});
        layers.add(VanillaGuiLayers.OVERLAY_MESSAGE, (graphics, delta) -> {});
        // Boss bars the player sees: name and how full the bar is.
        layers.add(VanillaGuiLayers.BOSS_OVERLAY, (graphics, delta) -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) return;
            int y = 12;
            for (var bar : net.minecraft.server.level.ServerBossEvent.seenBy(mc.player.getUUID())) {
                graphics.drawString(mc.font, "boss bar " + bar.getName().getString() + " " + Math.round(bar.getProgress() * 100) + "%", 100, y, 0xFFFFFF);
                y += 19;
            }
        });
    }

    private static boolean survival() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gameMode != null && mc.gameMode.canHurtPlayer();
    }

    public GuiLayerManager getLayers() {
        return layers;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        leftHeight = 39;
        rightHeight = 39;
        layers.render(graphics, deltaTracker);
    }
}
