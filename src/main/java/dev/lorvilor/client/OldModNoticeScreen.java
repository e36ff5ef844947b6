/*
 * Notice screen shown when LegacyMigration reports the old mod loaded, at most once per run,
 * because init sets the static shown flag that shouldShow checks. It wraps the fixed text, places
 * Quit and Continue buttons below it, and Continue or Escape returns to the parent screen.
 */
package dev.lorvilor.client;

import dev.lorvilor.migration.LegacyMigration;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** One-time notice shown when the old TaCZ Armed Mobs is still installed. */
public class OldModNoticeScreen extends Screen {
    private static final Component TEXT = Component.literal(
                    "TaCZ Armed Mobs is still installed.\n\n"
                            + "Armed Mobs Warfare is its successor and replaces it. Please remove the taczarmedmobs jar from your mods folder.\n\n"
                            + "On the next start your settings are taken over automatically, and your worlds keep their wars, reputation, mercenaries and Armed Guards. The old files are not changed.\n\n")
            .append(Component.literal("With both installed, mobs get two sets of AI and equipment, and nothing is taken over.")
                    .withStyle(ChatFormatting.GRAY));

    /**
     * Static, so it stays set for the rest of the run. It is set in init, so it counts only once
     * the screen has actually been opened.
     */
    private static boolean shown;

    private final Screen parent;
    private MultiLineLabel message = MultiLineLabel.EMPTY;

    public OldModNoticeScreen(Screen parent) {
        super(Component.literal("Armed Mobs Warfare").withStyle(ChatFormatting.GOLD));
        this.parent = parent;
    }

    public static boolean shouldShow() {
        return LegacyMigration.OLD_MOD_LOADED && !shown;
    }

    @Override
    protected void init() {
        shown = true;
        // Wraps at 360 px, or at the screen width minus a 40 px margin if that is smaller.
        this.message = MultiLineLabel.create(this.font, TEXT, Math.min(360, this.width - 40));
        int buttonWidth = 200;
        int x = (this.width - buttonWidth) / 2;
        // Places the buttons 12 px below the text, at 9 px per line, but no lower than height -
        // 48, so both 20 px buttons and their 4 px gap still fit.
        int y = Math.min(this.height - 48, textTop() + this.message.getLineCount() * 9 + 12);
        addRenderableWidget(Button.builder(Component.literal("Quit game"), b -> this.minecraft.stop())
                .bounds(x, y, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Continue anyway"), b -> onClose())
                .bounds(x, y + 24, buttonWidth, 20).build());
    }

    private int textTop() {
        // At least 30 keeps the title, drawn 16 px above, on screen.
        return Math.max(30, this.height / 2 - 90);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, textTop() - 16, 0xFFFFFF);
        this.message.renderCentered(graphics, this.width / 2, textTop());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing all screens. Both Escape and Continue
        // anyway end up here.
        this.minecraft.setScreen(this.parent);
    }
}
