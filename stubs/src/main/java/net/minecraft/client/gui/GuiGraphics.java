// Stand-in for Minecraft's GuiGraphics (not the real class): records what is drawn (text, widgets, items, tooltips) instead of rendering.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();

    /** One recorded drawing at its on-screen position (after the pose): kind is text, button, editbox, item, image, entity or tooltip. */
    public record Drawn(String kind, int x, int y, String text) {
        public String line() {
            return kind.equals("tooltip") ? "tooltip: " + text : kind + " " + x + "," + y + " " + text;
        }
    }

    /**
     * The buffer source is ignored in this stub, unlike Minecraft's GuiGraphics, which batches its
     * drawing through it.
     */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
    }

    /** Adds one drawn thing; widgets use it to record themselves with their label. */
    public void record(String kind, int x, int y, String text) {
        if (text == null || text.isBlank()) return;
        Vector3f at = pose.transform(x, y, 0);
        drawn.add(new Drawn(kind, Math.round(at.x), Math.round(at.y), text));
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    /** What was drawn, top to bottom and left to right, tooltips last. */
    public List<String> lines() {
        List<Drawn> sorted = new ArrayList<>(drawn);
        sorted.sort(Comparator.comparing((Drawn d) -> d.kind().equals("tooltip")).thenComparingInt(Drawn::y).thenComparingInt(Drawn::x));
        List<String> lines = new ArrayList<>();
        for (Drawn d : sorted) lines.add(d.line());
        return lines;
    }

    public PoseStack pose() { return pose; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    /**
     * flush does nothing in this stub; Minecraft's draws the vertices batched so far.
     */
    public void flush() {}

    /**
     * fill and fillGradient record nothing in this stub, unlike Minecraft, where they paint a
     * solid or a top-to-bottom gradient rectangle, so coloured panels never show up in lines().
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        record("text", x, y, text);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, Font.plain(text), x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /**
     * No pixels are drawn here, only the texture id at the spot; Minecraft draws the given region
     * of the texture.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record("image", x, y, texture.toString());
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record("item", x, y, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    /** The count (or the given text) is added to the item drawn at the same spot. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (stack.isEmpty()) return;
        String count = text != null ? text : stack.getCount() != 1 ? String.valueOf(stack.getCount()) : null;
        if (count == null) return;
        Vector3f at = pose.transform(x, y, 0);
        for (int i = drawn.size() - 1; i >= 0; i--) {
            Drawn d = drawn.get(i);
            if (d.kind().equals("item") && d.x() == Math.round(at.x) && d.y() == Math.round(at.y)) {
                drawn.set(i, new Drawn("item", d.x(), d.y(), d.text() + " x" + count));
                return;
            }
        }
        record("text", x, y, count);
    }

    private void tooltip(List<String> lines, int x, int y) {
        if (!lines.isEmpty()) drawn.add(new Drawn("tooltip", x, y, String.join(" | ", lines)));
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        tooltip(List.of(text.getString()), x, y);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        tooltip(lines.stream().map(Font::plain).toList(), x, y);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        tooltip(List.of(stack.getHoverName().getString()), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        tooltip(lines.stream().map(Component::getString).toList(), x, y);
    }
}
