/*
 * Shows a server perk offer as up to three cards. Each card has a Choose button that sends the war
 * id and the card's index back, then closes the screen; a Later button only closes it. Card width
 * and height follow the screen size within fixed bounds, and the panel size follows from them.
 * init centers the panel and stores left and top, which every position helper reads. update swaps
 * in a new offer, restarts the countdown and rebuilds the buttons so they match the new cards;
 * tick counts the countdown down, and render shows it in seconds.
 */
package dev.lorvilor.client;

import dev.lorvilor.network.PerkChoosePayload;
import dev.lorvilor.network.PerkOfferPayload;
import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The wave-clear reward screen: up to three perk cards and a button to decide later.
 * The choice itself is sent to the server. */
public class PerkScreen extends Screen {
    /**
     * Sizes in GUI pixels: the panel's header and footer bands, the space between cards, the
     * bounds for card width and height, and the panel's inner margin.
     */
    private static final int HEADER = 30;
    private static final int FOOTER = 28;
    private static final int GAP = 6;
    private static final int CARD_MAX = 116;
    private static final int CARD_MIN = 92;
    private static final int CARD_HEIGHT_MAX = 150;
    private static final int CARD_HEIGHT_MIN = 112;
    private static final int MARGIN = 8;

    /** Names and colors per rarity: common, rare, epic. */
    private static final String[] RARITY = {"Common", "Rare", "Epic"};
    private static final ChatFormatting[] RARITY_COLOR = {ChatFormatting.WHITE, ChatFormatting.AQUA, ChatFormatting.LIGHT_PURPLE};
    /**
     * BORDER and FILL are indexed by the clamped rarity 0..2, like RARITY and RARITY_COLOR.
     */
    private static final int[] BORDER = {0xFF8A6A2B, 0xFF2B7A8A, 0xFF8A2B8A};
    private static final int[] FILL = {0xF0201810, 0xF0102028, 0xF0201028};

    private PerkOfferPayload data;
    private int left;
    private int top;
    /**
     * Countdown in client ticks, at 20 per second.
     */
    private int ticksLeft;

    public PerkScreen(PerkOfferPayload data) {
        super(Component.literal("Choose a perk"));
        this.data = data;
        // For example, 30 seconds gives 600 ticks.
        this.ticksLeft = data.seconds() * 20;
    }

    public int warId() {
        return data.warId();
    }

    /** A fresh offer replaces the one shown, instead of opening another screen. */
    public void update(PerkOfferPayload payload) {
        this.data = payload;
        this.ticksLeft = payload.seconds() * 20;
        rebuildWidgets();
    }

    private int cardWidth() {
        // The width left after both margins, 8 more pixels and the two gaps is split three ways,
        // then clamped to 92..116. For example, width 427 gives 391 / 3 = 130, which clamps to
        // 116; width 300 gives 88, which rises to 92.
        return Math.max(CARD_MIN, Math.min(CARD_MAX, (this.width - 2 * MARGIN - 8 - 2 * GAP) / 3));
    }

    /** Card height follows the screen height, kept between the minimum and maximum. */
    private int cardHeight() {
        // For example, height 240 gives 240 - 8 - 30 - 28 = 174, which clamps to 150.
        return Math.max(CARD_HEIGHT_MIN, Math.min(CARD_HEIGHT_MAX, this.height - MARGIN - HEADER - FOOTER));
    }

    private int panelWidth() {
        // With 116-pixel cards: 348 + 12 + 16 = 376.
        return 3 * cardWidth() + 2 * GAP + 2 * MARGIN;
    }

    private int panelHeight() {
        return HEADER + cardHeight() + FOOTER;
    }

    private int cardX(int index) {
        return this.left + MARGIN + index * (cardWidth() + GAP);
    }

    private int cardsTop() {
        return this.top + HEADER;
    }

    @Override
    protected void init() {
        // left and top must be set before the buttons are placed, because cardX and cardsTop read
        // them; integer division rounds an odd leftover down.
        this.left = (this.width - panelWidth()) / 2;
        this.top = (this.height - panelHeight()) / 2;
        int cw = cardWidth();
        // At most three cards are used, even if the offer lists more. The index is copied to a
        // local so each lambda keeps its own card number.
        for (int i = 0; i < data.options().size() && i < 3; i++) {
            int index = i;
            addRenderableWidget(Button.builder(Component.literal("Choose"), b -> {
                // The war id is read from data when the button is clicked, not when it was built.
                Net.sendToServer(new PerkChoosePayload(data.warId(), index));
                onClose();
            }).bounds(cardX(i) + 6, cardsTop() + cardHeight() - 26, cw - 12, 20).build());
        }
        // The Later button sits right-aligned in the footer and is 56 pixels wide.
        addRenderableWidget(Button.builder(Component.literal("Later"), b -> onClose())
                .bounds(this.left + panelWidth() - MARGIN - 56, this.top + panelHeight() - 24, 56, 20).build());
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown stops at zero and the label then reads "Random pick now"; this screen
        // sends nothing when time runs out.
        if (this.ticksLeft > 0) this.ticksLeft--;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int pw = panelWidth();
        int cw = cardWidth();
        int ch = cardHeight();
        // Header: the wave, the countdown to the random pick and the perk's scope
        g.drawString(this.font,
                Component.literal("Wave " + data.wave() + " beaten - choose a perk").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                this.left + MARGIN, this.top + 7, 0xFFFFFF);
        // Adding 19 rounds up to whole seconds: 21 ticks shows 2 s, 20 or 1 tick shows 1 s, so "0
        // s" is never shown.
        String time = this.ticksLeft > 0 ? "Random pick in " + ((this.ticksLeft + 19) / 20) + " s" : "Random pick now";
        // The label turns red at 200 ticks (10 seconds) or less.
        g.drawString(this.font, Component.literal(time).withStyle(this.ticksLeft > 200 ? ChatFormatting.GRAY : ChatFormatting.RED),
                this.left + pw - MARGIN - this.font.width(time), this.top + 7, 0xAAAAAA);
        g.drawString(this.font, Component.literal("Only for you, until the siege ends.").withStyle(ChatFormatting.DARK_GRAY),
                this.left + MARGIN, this.top + 18, 0x555555);
        // Only one tooltip is drawn per frame; a card's tooltip wins over the owned-perks line.
        List<FormattedCharSequence> tooltip = null;
        for (int i = 0; i < data.options().size() && i < 3; i++) {
            PerkOfferPayload.Option opt = data.options().get(i);
            // Clamping lets any rarity index the three arrays; for example, 5 draws as Epic and -1
            // as Common.
            int r = Math.max(0, Math.min(2, opt.rarity()));
            int x = cardX(i);
            int y = cardsTop();
            g.drawCenteredString(this.font, Component.literal(RARITY[r]).withStyle(RARITY_COLOR[r]), x + cw / 2, y + 6, 0xFFFFFF);
            // The name is measured in bold, because that is how it is drawn.
            g.drawCenteredString(this.font, Component.literal(clip(opt.name(), cw - 8, ChatFormatting.BOLD)).withStyle(RARITY_COLOR[r], ChatFormatting.BOLD), x + cw / 2, y + 19, 0xFFFFFF);
            List<FormattedCharSequence> lines = this.font.split(Component.literal(opt.text()).withStyle(ChatFormatting.GRAY), cw - 12);
            int lineY = y + 34;
            // Fixed footer: have-count line above the button row. Text lines
            // only drawn if they fit above it with breathing room.
            int bottomReserved = 30 + (opt.have() > 0 ? 11 : 0);
            // For example, ch = 150 fits (150 - 34 - 30) / 10 = 8 lines, or 7 with the have line.
            // At least one line is drawn even when nothing fits.
            int fits = Math.max(1, (ch - 34 - bottomReserved) / 10);
            for (int l = 0; l < lines.size() && l < fits; l++) {
                g.drawString(this.font, lines.get(l), x + 6, lineY + l * 10, 0xAAAAAA);
            }
            // The have line is drawn at ch - 38, just above the button's top edge at ch - 26.
            if (opt.have() > 0) {
                g.drawCenteredString(this.font, Component.literal("You have it x" + opt.have() + ", it stacks").withStyle(ChatFormatting.YELLOW),
                        x + cw / 2, y + ch - 38, 0xFFFF55);
            }
            // The full text appears only when lines were cut and the mouse is over the card above
            // its bottom FOOTER pixels.
            if (lines.size() > fits && mouseX >= x && mouseX < x + cw && mouseY >= y && mouseY < y + ch - FOOTER) {
                tooltip = new ArrayList<>();
                tooltip.add(Component.literal(opt.name()).withStyle(RARITY_COLOR[r]).getVisualOrderText());
                tooltip.addAll(this.font.split(Component.literal(opt.text()).withStyle(ChatFormatting.GRAY), 200));
            }
        }
        // The perks so far, clipped to the footer; the full line is one hover away.
        String owned = data.owned().isEmpty() ? "No perks yet." : "Your perks: " + String.join(", ", data.owned());
        // Leaves room for the Later button and a gap.
        int ownedWidth = pw - 2 * MARGIN - 56 - GAP;
        g.drawString(this.font, Component.literal(clip(owned, ownedWidth)).withStyle(ChatFormatting.GRAY), this.left + MARGIN, this.top + panelHeight() - 18, 0xAAAAAA);
        // Shown only when no card tooltip was chosen and the owned line was actually clipped.
        if (tooltip == null && this.font.width(owned) > ownedWidth && mouseX >= this.left + MARGIN && mouseX < this.left + MARGIN + ownedWidth
                && mouseY >= this.top + panelHeight() - 20 && mouseY < this.top + panelHeight() - 8) {
            tooltip = this.font.split(Component.literal(owned).withStyle(ChatFormatting.GRAY), 220);
        }
        if (tooltip != null) {
            g.renderTooltip(this.font, tooltip, mouseX, mouseY);
        }
    }

    /** Ellipsized to pixels, measured in the style it is drawn in - the neighboring card must never bleed into this one. */
    private String clip(String text, int maxWidth, ChatFormatting... style) {
        // Text that already fits is returned as it is.
        if (this.font.width(Component.literal(text).withStyle(style)) <= maxWidth) return text;
        String cut = text;
        while (!cut.isEmpty() && this.font.width(Component.literal(cut + "...").withStyle(style)) > maxWidth) cut = cut.substring(0, cut.length() - 1);
        return cut + "...";
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws a 2-pixel gold frame around the panel, then each card with a 1-pixel rarity
        // border.
        renderTransparentBackground(g);
        int pw = panelWidth();
        int ph = panelHeight();
        // Gold frame around the dark panel
        g.fill(this.left - 2, this.top - 2, this.left + pw + 2, this.top + ph + 2, 0xFF8A6A2B);
        g.fill(this.left, this.top, this.left + pw, this.top + ph, 0xF0181208);
        int cw = cardWidth();
        int ch = cardHeight();
        for (int i = 0; i < data.options().size() && i < 3; i++) {
            int r = Math.max(0, Math.min(2, data.options().get(i).rarity()));
            int x = cardX(i);
            int y = cardsTop();
            g.fill(x - 1, y - 1, x + cw + 1, y + ch + 1, BORDER[r]);
            g.fill(x, y, x + cw, y + ch, FILL[r]);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the offer is open.
        return false;
    }
}
