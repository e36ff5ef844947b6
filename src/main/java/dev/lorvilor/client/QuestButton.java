/*
 * Adds a quest counter button below the survival inventory through screen render and mouse press
 * events instead of a widget. Both handlers compute the same position and width from the inventory
 * screen and the QuestsClientData snapshot, so the drawn area and the clickable area match. Both
 * do nothing when there is no snapshot or quests are off. Rendering draws a framed plate with an
 * item icon and a count label, green when any quest is READY, and lists the quests in a tooltip on
 * hover. A left click inside opens QuestLogScreen with the inventory screen and cancels the event,
 * so the inventory doesn't also handle it.
 */
package dev.lorvilor.client;

import dev.lorvilor.item.ModItems;
import dev.lorvilor.network.QuestsClientData;
import dev.lorvilor.network.QuestsPayload;
import dev.lorvilor.quest.LordQuests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** The quest log button just below the survival inventory, drawn and clicked
 * through screen events. Shown only while quests are enabled; clicking opens the log. */
public final class QuestButton {
    /**
     * The icon square is as wide as the button is high; the label starts after it.
     */
    private static final int HEIGHT = 18;

    /** Above the container's own slots. */
    private static final float Z = 300.0F;

    private QuestButton() {}

    private static QuestsPayload data() {
        QuestsPayload data = QuestsClientData.get();
        // Null covers both a missing snapshot and quests being disabled.
        return data != null && data.enabled() ? data : null;
    }

    private static String label(QuestsPayload data) {
        // For example, "Quests 2/5".
        return "Quests " + data.entries().size() + "/" + data.max();
    }

    private static int width(Font font, QuestsPayload data) {
        // 18 for the icon, 2 for the gap, the label, then 5 of padding; a 50-pixel label gives 75.
        return HEIGHT + 2 + font.width(label(data)) + 5;
    }

    /** Just below the inventory panel, aligned with its left edge. */
    private static int[] position(InventoryScreen screen) {
        // 3 pixels below the bottom edge of the inventory panel.
        return new int[]{screen.getGuiLeft(), screen.getGuiTop() + screen.getYSize() + 3};
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        // Only the player inventory screen, not other containers.
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        QuestsPayload data = data();
        if (data == null) return;
        Font font = Minecraft.getInstance().font;
        GuiGraphics g = event.getGuiGraphics();
        int[] pos = position(screen);
        int x = pos[0];
        int y = pos[1];
        int w = width(font, data);
        boolean hover = event.getMouseX() >= x && event.getMouseX() < x + w
                && event.getMouseY() >= y && event.getMouseY() < y + HEIGHT;
        boolean ready = false;
        // Any single READY entry turns the label green.
        for (QuestsPayload.Entry e : data.entries()) ready |= e.state() == LordQuests.READY;
        g.pose().pushPose();
        // Lifts the drawing to Z so it covers the slots; popPose at the end restores the
        // transform.
        g.pose().translate(0, 0, Z);
        // Dark plate with a gold border; the border turns white on hover
        g.fill(x - 1, y - 1, x + w + 1, y + HEIGHT + 1, hover ? 0xFFFFFFFF : 0xFF8A6A2B);
        g.fill(x, y, x + w, y + HEIGHT, 0xF0201810);
        // The 16-pixel item sits 1 pixel inside the 18-pixel plate.
        g.renderItem(new ItemStack(ModItems.WANTED_POSTER.get()), x + 1, y + 1);
        g.drawString(font, label(data), x + HEIGHT + 2, y + 5, ready ? 0x55FF55 : 0xFFAA00, true);
        if (hover) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal("Your quests").withStyle(ChatFormatting.GOLD));
            if (data.entries().isEmpty()) {
                tip.add(Component.literal("None yet: lords of settlements give you work.").withStyle(ChatFormatting.GRAY));
            }
            for (QuestsPayload.Entry e : data.entries()) {
                tip.add(Component.literal(e.title()).withStyle(e.state() == LordQuests.READY ? ChatFormatting.GREEN : ChatFormatting.WHITE)
                        .append(Component.literal("  " + e.text()).withStyle(ChatFormatting.GRAY)));
            }
            tip.add(Component.literal("Click to open").withStyle(ChatFormatting.DARK_GRAY));
            g.renderComponentTooltip(font, tip, event.getMouseX(), event.getMouseY());
        }
        g.pose().popPose();
    }

    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only the left button, number 0.
        if (event.getButton() != 0 || !(event.getScreen() instanceof InventoryScreen screen)) return;
        QuestsPayload data = data();
        if (data == null) return;
        int[] pos = position(screen);
        int w = width(Minecraft.getInstance().font, data);
        if (event.getMouseX() >= pos[0] && event.getMouseX() < pos[0] + w
                && event.getMouseY() >= pos[1] && event.getMouseY() < pos[1] + HEIGHT) {
            Minecraft mc = Minecraft.getInstance();
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            mc.setScreen(new QuestLogScreen(screen));
            // Cancelling stops the inventory screen from also handling this click.
            event.setCanceled(true);
        }
    }
}
