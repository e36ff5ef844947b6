/*
 * Shows a one-time screen with four ways to handle village guards when both this mod and Guard
 * Villagers spawn them, plus a settings button when a config screen is available. shouldShow
 * decides whether it opens, from the client config flag and GuardVillagersNotice.bothSpawn. Each
 * choice applies its setting, then close marks the notice shown in the client config and returns
 * to the parent screen. The settings button also marks it shown but opens the config screen, which
 * returns to the same parent. Layout is rebuilt in init from the current width and height, and
 * render draws the title and wrapped text above the buttons.
 */
package dev.lorvilor.client;

import dev.lorvilor.Config;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.guard.GuardVillagersNotice;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/**
 * One-time choice shown when both mods spawn guards in villages:
 * keep both, let ours fill the gap, or keep only one mod's village guards.
 */
public class GuardVillagersNoticeScreen extends Screen {

    /**
     * The text block keeps its blank lines as paragraph breaks, while the trailing backslashes
     * join lines so the label wraps them by width.
     */
    private static final Component TEXT = Component.literal(
            """
            Armed Mobs Warfare has its own village guards: the Armed Guard.

            Guard Villagers is installed too, so new villages get guards from both mods. \
            Its guards keep their own gear: only Armed Guards get guns and this mod's AI. \
            Both kinds are fine if you like busy villages. Otherwise pick which guards you want.

            """)
            .append(Component.literal(
                    "This changes your singleplayer worlds (new villages only). On a server, the server's config decides.")
                    .withStyle(ChatFormatting.GRAY));

    /**
     * Number of fixed choice buttons, used to reserve rows at the bottom; the settings button adds
     * one more row.
     */
    private static final int BUTTONS = 4;

    private final Screen parent;
    private final ModContainer container;
    /**
     * Stays empty until init wraps the text for the current width.
     */
    private MultiLineLabel message = MultiLineLabel.EMPTY;

    public GuardVillagersNoticeScreen(Screen parent, ModContainer container) {
        super(Component.literal("Armed Mobs Warfare").withStyle(ChatFormatting.GOLD));
        this.parent = parent;
        this.container = container;
    }

    /** True when the notice should show: not shown before and both guard kinds spawn. */
    public static boolean shouldShow() {
        // The spec is checked first so the flag is only read once the client config is loaded.
        return ClientConfig.SPEC.isLoaded()
                && !ClientConfig.GV_NOTICE_SHOWN.get()
                && GuardVillagersNotice.bothSpawn();
    }

    @Override
    protected void init() {
        // Wraps at 360 pixels or at the screen width minus a 40-pixel margin, whichever is
        // smaller.
        message = MultiLineLabel.create(font, TEXT, Math.min(360, width - 40));

        int w = 260;
        int x = (width - w) / 2;
        int rows = BUTTONS + (ConfigScreens.available() ? 1 : 0);
        // Each row takes 24 pixels; top is where the buttons start when packed at the bottom with
        // 4 pixels spare, so height 240 with five rows gives 116.
        int top = height - rows * 24 - 4;
        // Text ends 12 pixels below its last wrapped line.
        int textBottom = textTop() + message.getLineCount() * font.lineHeight + 12;
        // Buttons sit right under the text, but move up to the bottom-packed position when the
        // text would push them past it.
        int y = Math.min(top, textBottom);

        addRenderableWidget(Button.builder(Component.literal("Keep both"), b -> close())
                .bounds(x, y, w, 20)
                .tooltip(Tooltip.create(Component.literal("Both mods put their guards into new villages.")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("Both, Armed Guards only fill the gap"), b -> {
                    // Writes only when the common config is loaded; otherwise nothing is saved,
                    // but the notice still closes and is marked shown.
                    if (Config.SPEC.isLoaded()) {
                        Config.ARMED_GUARD.countVillagersGuards.set(true);
                        Config.SPEC.save();
                    }
                    close();
                })
                .bounds(x, y + 24, w, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Guards from Guard Villagers count towards the village's guards. " +
                                "Armed Guards only come when there are too few.")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("Only Armed Guards"), b -> {
                    // Changes Guard Villagers' own setting through the compat helper, not this
                    // mod's config.
                    GuardVillagers.setVillageGuardCount(0);
                    close();
                })
                .bounds(x, y + 48, w, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Sets Guard Villagers' \"How many guards should spawn in a village?\" to 0. " +
                                "Guard Villagers itself stays installed, you can still hire its guards.")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("Only Guard Villagers' guards"), b -> {
                    if (Config.SPEC.isLoaded()) {
                        Config.ARMED_GUARD.villageEnabled.set(false);
                        Config.SPEC.save();
                    }
                    close();
                })
                .bounds(x, y + 72, w, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Sets [armed_guard.village] enabled = false. Villages then have no guards " +
                                "with guns. Armed Guards still work from spawn eggs, Faction Wars and mercenaries.")))
                .build());
        if (ConfigScreens.available()) {
            addRenderableWidget(Button.builder(Component.literal("Open settings"), b -> {
                        // Marked shown here because this path opens settings without going through
                        // close.
                        markShown();
                        minecraft.setScreen(ConfigScreens.create(container, parent));
                    })
                    .bounds(x, y + 96, w, 20)
                    .build());
        }
    }

    private int textTop() {
        // Text starts 100 pixels above the centre but never closer than 30 to the top, which
        // leaves room for the title 16 pixels above it.
        return Math.max(30, height / 2 - 100);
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

    /** Escape counts as "keep both": the notice is marked shown and the previous screen returns. */
    @Override
    public void onClose() {
        close();
    }

    private void close() {
        markShown();
        minecraft.setScreen(parent);
    }

    private static void markShown() {
        // Saves only on the first change, so repeated closes do not rewrite the file.
        if (ClientConfig.SPEC.isLoaded() && !ClientConfig.GV_NOTICE_SHOWN.get()) {
            ClientConfig.GV_NOTICE_SHOWN.set(true);
            ClientConfig.SPEC.save();
        }
    }
}
