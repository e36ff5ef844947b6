// Stand-in helper for the host (no game class): draws the open screen into a recording GuiGraphics and presses its buttons, as the player's eyes and mouse would.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ScreenDriver {
    private static final Pattern NTH = Pattern.compile("(.*\\S)\\s*#(\\d+)");

    private ScreenDriver() {}

    /** One frame of the screen, as the game draws it (with ScreenEvent.Render.Pre/Post), mouse off screen. */
    public static List<String> draw(Screen screen) {
        return draw(screen, -1, -1);
    }

    /** One frame with the mouse at the given spot (hovered things add their tooltips); the first line names the screen. */
    public static List<String> draw(Screen screen, int mouseX, int mouseY) {
        List<String> lines = new ArrayList<>();
        lines.add("screen " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        lines.addAll(render(screen, mouseX, mouseY).lines());
        return lines;
    }

    /** The HUD layers (quest compass and so on) for the current frame; the first line says no screen is open. */
    public static List<String> hud() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        mc.gui.render(graphics, DeltaTracker.ZERO);
        List<String> lines = new ArrayList<>(List.of("hud (no screen open)"));
        lines.addAll(graphics.lines());
        return lines;
    }

    private static GuiGraphics render(Screen screen, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.mirror();
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, 0.0F)).isCanceled()) {
            screen.renderWithTooltip(graphics, mouseX, mouseY, 0.0F);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, 0.0F));
        }
        return graphics;
    }

    /**
     * Presses the visible widget labelled {@code label} ("Buy #2" = the second one from the top); without
     * such a widget, clicks text drawn with that label (tabs, plates drawn by event handlers).
     * Returns what happened, for the host to print.
     */
    public static String click(Screen screen, String label) {
        int nth = 1;
        Matcher m = NTH.matcher(label.trim());
        if (m.matches()) {
            label = m.group(1);
            nth = Integer.parseInt(m.group(2));
        }
        String wanted = label.trim();
        List<AbstractWidget> matches = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible && w.getMessage().getString().trim().equalsIgnoreCase(wanted)) {
                matches.add(w);
            }
        }
        matches.sort((a, b) -> a.getY() != b.getY() ? Integer.compare(a.getY(), b.getY()) : Integer.compare(a.getX(), b.getX()));
        if (matches.size() >= nth) {
            AbstractWidget w = matches.get(nth - 1);
            if (!w.active) return "button [" + wanted + "] is inactive";
            mouseClick(screen, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
            return "pressed [" + wanted + "]";
        }
        int seen = 0;
        for (GuiGraphics.Drawn d : render(screen, -1, -1).drawn()) {
            if (d.kind().equals("text") && d.text().trim().equalsIgnoreCase(wanted) && ++seen == nth) {
                mouseClick(screen, d.x() + 1, d.y() + 1, 0);
                return "clicked \"" + wanted + "\"";
            }
            // An item drawn with that id (slots: "minecraft:bread" matches "minecraft:bread x4").
            if (d.kind().equals("item") && (d.text().equals(wanted) || d.text().startsWith(wanted + " x")) && ++seen == nth) {
                mouseClick(screen, d.x() + 1, d.y() + 1, 0);
                return "clicked item " + d.text();
            }
        }
        return "no button [" + wanted + "] on " + screen.getClass().getSimpleName();
    }

    /** A mouse press as the game delivers it: MouseButtonPressed.Pre (cancelable), the screen, then Post. */
    public static boolean mouseClick(Screen screen, double x, double y, int button) {
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) return true;
        boolean handled = screen.mouseClicked(x, y, button);
        NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(screen, x, y, button, handled));
        return handled;
    }

    /** A press of the mouse button (0 left, 1 right) over slot {@code index} of a container screen; shift held makes it a shift-click. */
    public static String clickSlot(Screen screen, int index, int button) {
        int[] at = slotCentre(screen, index);
        if (at == null) return "no slot " + index + " on " + screen.getClass().getSimpleName();
        mouseClick(screen, at[0], at[1], button);
        return "clicked slot " + index;
    }

    /** The mouse moves over slot {@code index} (a frame is drawn under it), then the wheel turns by {@code amount}. */
    public static String scrollSlot(Screen screen, int index, double amount) {
        int[] at = slotCentre(screen, index);
        if (at == null) return "no slot " + index + " on " + screen.getClass().getSimpleName();
        draw(screen, at[0], at[1]);
        screen.mouseScrolled(at[0], at[1], 0, amount);
        return "scrolled " + amount + " over slot " + index;
    }

    /** Where the mouse points at slot {@code index} of a container screen (its centre), or null without such a slot. */
    private static int[] slotCentre(Screen screen, int index) {
        if (!(screen instanceof AbstractContainerScreen<?> c) || index < 0 || index >= c.getMenu().slots.size()) return null;
        Slot slot = c.getMenu().slots.get(index);
        return new int[] {c.getGuiLeft() + slot.x + 8, c.getGuiTop() + slot.y + 8};
    }

    /** Escape. */
    public static void close(Screen screen) {
        screen.keyPressed(256, 1, 0);
    }

    /** Focuses the first text field and replaces its text; false when the screen has none. */
    public static boolean type(Screen screen, String text) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box && box.visible) {
                screen.setFocused(box);
                if (box.canConsumeInput()) box.setValue(text);
                return box.canConsumeInput();
            }
        }
        return false;
    }
}
