// Stand-in for NeoForge's GuiLayerManager (not the real class): the HUD layers by name, drawn in order.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;

public class GuiLayerManager {
    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {}

    private final List<NamedLayer> layers = new ArrayList<>();

    public void add(ResourceLocation id, LayeredDraw.Layer layer) {
        insert(layers.size(), id, layer);
    }

    public void insert(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        if (indexOf(id) >= 0) throw new IllegalArgumentException("GUI layer " + id + " is already registered");
        layers.add(index, new NamedLayer(id, layer));
    }

    public int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).name().equals(id)) return i;
        return -1;
    }

    public void wrap(ResourceLocation id, UnaryOperator<LayeredDraw.Layer> wrapper) {
        int index = indexOf(id);
        if (index < 0) throw new IllegalArgumentException("No GUI layer " + id);
        layers.set(index, new NamedLayer(id, wrapper.apply(layers.get(index).layer())));
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // Draws each layer without posting RenderGuiLayerEvent.Pre and Post around it, as
        // NeoForge's manager does.
        for (NamedLayer layer : layers) layer.layer().render(graphics, deltaTracker);
    }
}
