// Stand-in for Minecraft's Gui (the HUD, not the real class): the ordered HUD layers and NeoForge's status-bar heights.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
    /** Height taken by the status bars left and right above the hotbar; reset each frame as NeoForge does. */
    public int leftHeight = 39;
    public int rightHeight = 39;
    private final GuiLayerManager layers = new GuiLayerManager();

    public Gui() {
        // The vanilla layers draw nothing here; the item name and action bar text go to standard output instead.
        layers.add(VanillaGuiLayers.SELECTED_ITEM_NAME, (graphics, delta) -> {});
        layers.add(VanillaGuiLayers.OVERLAY_MESSAGE, (graphics, delta) -> {});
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
