/*
 * Builds the one-time Faction Wars notice and returns the player to the screen that opened it. The
 * body text is put together once when the class loads, from the loaded-mod flags and the legacy
 * import check. Every button and Escape go through markShown, which sets and saves the client flag
 * once. "Let's go", "Turn Faction Wars off" and Escape then return to the parent screen. "Open
 * settings" instead opens the config screen, which is given that same parent.
 */
package dev.lorvilor.client;

import dev.lorvilor.Config;
import dev.lorvilor.compat.EpicFight;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.compat.Medieval;
import dev.lorvilor.migration.LegacyMigration;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/// Faction Wars explainer, shown once.
///
/// Every exit records it as shown through [#markShown()], whether the player clicks
/// "Open settings", "Let's go", "Turn Faction Wars off", or closes it.
public class FactionWarsNoticeScreen extends Screen {

    private static String importNote() {
        if (LegacyMigration.configImported()) {
            return "Your settings from TaCZ Armed Mobs were taken over, and old worlds keep their "
                    + "wars, reputation and mercenaries. Details: config/lorvilor/"
                    + "imported_from_taczarmedmobs.txt\n\n";
        }
        // An empty string leaves the green segment in TEXT blank when nothing was imported.
        return "";
    }

    /**
     * As a static final, this text is built only once, at class initialization, so foundMods and
     * importNote are not read again while the game runs.
     */
    private static final Component TEXT = Component.literal(
            "Welcome to Armed Mobs Warfare!\n\n"
            + "Factions fight each other, and battles, hunts, ambushes and caravans happen around players. "
            + "Villages get their own Armed Guards, and you can earn reputation and hire mercenaries. "
            + "Sieges on your base stay off.\n\n")
            .append(Component.literal(foundMods() + "\n\n").withStyle(ChatFormatting.YELLOW))
            .append(Component.literal(importNote()).withStyle(ChatFormatting.GREEN))
            .append(Component.literal("The guide book explains everything. Don't want Faction Wars? "
                    + "Turn it off here, or later under Mods > Armed Mobs Warfare > Config > faction_wars > enabled.\n\n"))
            .append(Component.literal("This changes your singleplayer worlds. On a server, the server's config decides.")
                    .withStyle(ChatFormatting.GRAY));

    /// What this install gives extra to factions, read off what is actually loaded.
    static String foundMods() {
        List<String> found = new ArrayList<>();
        if (Guns.TACZ) found.add("TaCZ (guns for mobs)");
        if (IronSpells.INSTALLED) found.add("Iron's Spells (battle mages)");
        if (Medieval.INSTALLED) found.add("medieval weapons and armor");
        if (EpicFight.INSTALLED) found.add("Epic Fight (animations)");
        if (GuardVillagers.INSTALLED) found.add("Guard Villagers (its guards count as village guards)");
        if (found.isEmpty()) {
            return "No other supported mods found: mobs fight with swords, bows and crossbows. TaCZ, "
                    + "Iron's Spells, Epic Fight and medieval mods add more.";
        }
        // Items keep the fixed order of the checks above, so TaCZ plus Epic Fight gives "Found and
        // used: TaCZ (guns for mobs), Epic Fight (animations)."
        return "Found and used: " + String.join(", ", found) + ".";
    }

    private final Screen parent;
    private final ModContainer container;
    private MultiLineLabel message = MultiLineLabel.EMPTY;

    public FactionWarsNoticeScreen(Screen parent, ModContainer container) {
        super(Component.literal("Armed Mobs Warfare").withStyle(ChatFormatting.GOLD));
        this.parent = parent;
        this.container = container;
    }

    @Override
    protected void init() {
        // The wrap width is capped at 360 and keeps 20 px on each side, so a 320 px wide screen
        // wraps at 280.
        message = MultiLineLabel.create(font, TEXT, Math.min(360, width - 40));
        int buttonWidth = 200;
        int x = (width - buttonWidth) / 2;
        // Buttons sit 12 px below the text but never below height - 72, which leaves room for
        // three 20 px buttons 24 px apart. For example, height 240, 10 lines and a 9 px font give
        // min(168, 30 + 90 + 12) = 132.
        int y = Math.min(height - 72, textTop() + message.getLineCount() * font.lineHeight + 12);

        addRenderableWidget(Button.builder(Component.literal("Let's go"), b -> close())
                .bounds(x, y, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Turn Faction Wars off"), b -> {
            // The server config is only written once its spec has loaded; close() still runs
            // either way, so the notice counts as shown.
            if (Config.SPEC.isLoaded()) {
                Config.FW_ENABLED.set(false);
                Config.SPEC.save();
            }
            close();
        }).bounds(x, y + 24, buttonWidth, 20).build());
        if (ConfigScreens.available()) {
            addRenderableWidget(Button.builder(Component.literal("Open settings"), b -> {
                // This calls markShown directly instead of close(), because close() would switch
                // to the parent screen rather than the config screen.
                markShown();
                minecraft.setScreen(ConfigScreens.create(container, parent));
            }).bounds(x, y + 48, buttonWidth, 20).build());
        }
    }

    /// Top of the text block; the title sits 16 px above it.
    private int textTop() {
        // At height 240 this gives max(30, 30) = 30, so the title line at textTop - 16 never rises
        // above 14 px.
        return Math.max(30, height / 2 - 90);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, textTop() - 16, 0xFFFFFF);
        message.renderCentered(graphics, width / 2, textTop());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Escape reaches this method because shouldCloseOnEsc returns true, so closing also goes
        // through markShown and back to the parent.
        close();
    }

    private void close() {
        markShown();
        minecraft.setScreen(parent);
    }

    /// Records "shown". Safe to call repeatedly. Does nothing until ClientConfig loads.
    private static void markShown() {
        // Checking the stored value first means repeated exits save the file at most once. If the
        // client spec has not loaded yet, nothing is written.
        if (ClientConfig.SPEC.isLoaded() && !ClientConfig.FW_NOTICE_SHOWN.get()) {
            ClientConfig.FW_NOTICE_SHOWN.set(true);
            ClientConfig.SPEC.save();
        }
    }
}
