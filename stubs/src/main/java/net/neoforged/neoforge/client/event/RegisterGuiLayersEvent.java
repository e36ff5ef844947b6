// Stand-in for NeoForge's RegisterGuiLayersEvent (not the real class): mod-bus event that adds and wraps HUD layers of the client's Gui.
package net.neoforged.neoforge.client.event;

import java.util.function.UnaryOperator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final GuiLayerManager layers = Minecraft.getInstance().gui.getLayers();

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        layers.insert(layers.indexOf(other) + 1, id, layer);
    }

    public void wrapLayer(ResourceLocation id, UnaryOperator<LayeredDraw.Layer> wrapper) {
        layers.wrap(id, wrapper);
    }
}
