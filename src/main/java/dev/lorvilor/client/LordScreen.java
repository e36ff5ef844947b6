/*
 * Shows a lord's window on the client from one LordPayload snapshot, with three tabs (siege
 * upgrades, shop services, quests) plus a copper-to-coin exchange row. init lays out the panel and
 * creates every button, and each button sends a payload tagged with the lord's entity id. render
 * and renderBackground redraw the same rows using the same geometry helpers, so text and fills
 * line up with the buttons. update and selectTab both call rebuildWidgets, which runs init again.
 * The static lastTab is shared by every LordScreen, while rowButtons carries init's per-row
 * buttons over to render for hover tooltips.
 */
package dev.lorvilor.client;

import dev.lorvilor.coins.Coins;
import dev.lorvilor.network.LordExchangePayload;
import dev.lorvilor.network.LordPayload;
import dev.lorvilor.network.LordUpgradePayload;
import dev.lorvilor.network.QuestActionPayload;
import dev.lorvilor.platform.Net;
import dev.lorvilor.quest.LordQuests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The window of a lord. Tabs: Siege (upgrades), Shop (services), Quests. */
public class LordScreen extends Screen {
    /**
     * Pixel sizes of the panel bands. The fixed part of the height is HEADER, FOOTER, TABS,
     * SECTION and one spare ROW_HEIGHT, and the rows are added below that.
     */
    private static final int WIDTH = 300, HEADER = 32, ROW_HEIGHT = 26, TABS = 18, SECTION = 14;
    /** Rows grow to fill the screen but never shrink below this, so they stay clickable. */
    private static final int UPGRADE_MAX = 28, UPGRADE_MIN = 22;
    /**
     * FOOTER is used twice: as the Close strip at the bottom and as the height of the exchange
     * strip right under the header (see tabsTop and renderBackground).
     */
    private static final int FOOTER = 26, MARGIN = 8, BUTTON_WIDTH = 34, UPGRADE_BUTTON = 56, TAB_WIDTH = 64, ICON_SPACE = 20;
    /**
     * Tab numbers double as indexes into TAB_NAMES and as the index passed to tabX, so they must
     * stay 0, 1, 2 in that order.
     */
    private static final int TAB_SIEGE = 0, TAB_SHOP = 1, TAB_QUESTS = 2;
    private static final String[] TAB_NAMES = {"Siege", "Shop", "Quests"};
    /** Which tab was open last, so reopening returns there. */
    private static int lastTab = TAB_SIEGE;

    /**
     * Replaced wholesale by update; every layout and render method reads straight from it, so
     * nothing else caches payload values.
     */
    private LordPayload data;
    /**
     * left and top are computed in init from the screen size. They are stale until init has run.
     */
    private int left, top, tab;
    /**
     * Filled by init in the same order the rows are drawn, so render can look up row i's button as
     * rowButtons.get(i) for hover tooltips.
     */
    private final List<Button> rowButtons = new ArrayList<>();

    /**
     * The checks run in order, so the lock always wins: a locked lord opens on Quests even when
     * the quest list and hint are empty.
     */
    public LordScreen(LordPayload data) {
        super(Component.literal(data.title()));
        this.data = data;
        this.tab = lastTab;
        // Keep the remembered tab if the data supports it, otherwise fall back to siege.
        if ((tab == TAB_SHOP && data.services().isEmpty())
                || (tab == TAB_QUESTS && data.quests().isEmpty() && data.questHint().isEmpty())) {
            tab = TAB_SIEGE;
        }
        // While this lord is locked the only thing left to do is take a quest from him.
        if (locked()) tab = TAB_QUESTS;
    }

    /**
     * Exposes the entity id of the current payload.
     */
    public int entityId() { return data.entityId(); }

    /** A fresh payload arrived: rebuild so buttons reflect the new state. */
    public void update(LordPayload next) {
        // Unlike the constructor, this does not recheck the tab. If the new payload empties the
        // open tab's list, the tab stays put and shows its empty-list message.
        this.data = next;
        // Screen.rebuildWidgets clears the widgets and calls init, which recomputes row height,
        // panel position and every button's active state from the new data.
        rebuildWidgets();
    }

    /**
     * Any non-empty locked string means locked. The same string is shown as the reason in
     * tooltips.
     */
    private boolean locked() { return !data.locked().isEmpty(); }

    /** The rows the open tab shows: services on the shop tab, upgrades otherwise. */
    private List<LordPayload.Upgrade> rows() { return tab == TAB_SHOP ? data.services() : data.upgrades(); }

    /** How many rows are actually drawn (quests come from their own list). */
    private int currentRowCount() { return tab == TAB_QUESTS ? data.quests().size() : rows().size(); }

    /** Switch tabs and remember it, so the next lord's window opens on the same one. */
    private void selectTab(int next) {
        if (next == tab) return;
        tab = next;
        lastTab = next;
        rebuildWidgets();
    }

    /** Row count sizes the panel, so use the longest list: upgrades, services or quests. */
    private int rowCount() {
        // Sizing by the longest list keeps the panel the same height on every tab. The floor of 1
        // avoids a division by zero in rowHeight and leaves room for the empty-list message.
        // Example: 3 upgrades, 5 services and 0 quests give 5.
        return Math.max(1, Math.max(Math.max(data.upgrades().size(), data.services().size()),
                data.quests().size()));
    }

    /**
     * 32 + 26 + 18 + 14 + 26 = 116 pixels before any rows.
     */
    private int fixedHeight() { return HEADER + FOOTER + TABS + SECTION + ROW_HEIGHT; }

    /** Rows grow to fill the available height, within the minimum and maximum. */
    private int rowHeight() {
        // Example: screen height 480 with 5 rows gives (480 - 8 - 116) / 5 = 71, clamped to 28.
        // Height 240 gives 116 / 5 = 23, which is kept. A tiny or negative fit is raised to 22, so
        // on short screens the panel may be taller than the screen.
        int fit = (height - MARGIN - fixedHeight()) / rowCount();
        return Math.max(UPGRADE_MIN, Math.min(UPGRADE_MAX, fit));
    }

    /**
     * Example: 5 rows of 28 give 116 + 140 = 256.
     */
    private int panelHeight() { return fixedHeight() + rowCount() * rowHeight(); }

    /**
     * The tabs sit below the header and the exchange strip, which is FOOTER pixels tall.
     */
    private int tabsTop() { return top + HEADER + FOOTER; }
    private int rowsTop() { return tabsTop() + TABS + SECTION; }

    /**
     * Offsets inside a row of height h. At h = 22 the name is at 3 and the second line at 14. At h
     * = 28 extra space is split evenly, giving 6 and 17.
     */
    private int nameY(int h) { return 3 + (h - UPGRADE_MIN) / 2; }
    private int textY(int h) { return nameY(h) + 11; }
    /**
     * Centres a 20-pixel button and a 9-pixel price: at h = 28 that gives 4 and 9 (integer
     * division).
     */
    private int buttonY(int h) { return (h - 20) / 2; }
    private int priceY(int h) { return (h - 9) / 2; }

    /** Left edge of a tab, shared by clicks and rendering. */
    private int tabX(int index) { return left + MARGIN + index * (TAB_WIDTH + 2); }

    @Override
    protected void init() {
        // The panel is centred. top depends on panelHeight, which depends on the current screen
        // height, so a resize re-runs this through init.
        left = (width - WIDTH) / 2;
        top = (height - panelHeight()) / 2;
        rowButtons.clear();
        int h = rowHeight();

        // Copper exchange row under the header. Buttons that cannot be used are dimmed.
        int row = top + HEADER;
        // Whole coins the player's copper can buy. The max guards a zero rate. Example: 25 copper
        // at 10 per coin gives 2, so "1" and "All" are active and "10" is not.
        int possible = data.copper() / Math.max(1, data.copperPerMark());
        // -1 is the amount sent for the "All" button. The activation check below treats any
        // negative amount as needing at least one coin's worth.
        int[] amounts = {1, 10, -1};
        String[] labels = {"1", "10", "All"};
        // Right-aligns the three buttons. They take 3 × 36 = 108 pixels including gaps, and + 2
        // drops the trailing gap, so the last button ends exactly at left + WIDTH - MARGIN.
        int bx = left + WIDTH - MARGIN - amounts.length * (BUTTON_WIDTH + 2) + 2;
        for (int i = 0; i < amounts.length; i++) {
            // Copied into a final local so each lambda captures its own button's amount.
            final int amount = amounts[i];
            Button b = Button.builder(Component.literal(labels[i]),
                    btn -> Net.sendToServer(new LordExchangePayload(data.entityId(), amount)))
                    .bounds(bx, row + 3, BUTTON_WIDTH, 20).build();
            b.active = !locked() && (amount < 0 ? possible > 0 : possible >= amount);
            addRenderableWidget(b);
            bx += BUTTON_WIDTH + 2;
        }

        // Shared x of the right-hand action column for both quest and upgrade rows.
        int buttonX = left + WIDTH - MARGIN - UPGRADE_BUTTON;
        int y = rowsTop();
        if (tab == TAB_QUESTS) {
            for (LordPayload.Quest quest : data.quests()) {
                Button b = Button.builder(Component.literal(questLabel(quest)),
                        btn -> questPressed(quest))
                        .bounds(buttonX, y + buttonY(h), UPGRADE_BUTTON, 20).build();
                // Quest buttons ignore the lock, so quests stay usable. An ACTIVE quest's button
                // is disabled because questPressed's default branch would otherwise send ABANDON
                // for it.
                b.active = quest.state() != LordQuests.ACTIVE;
                addRenderableWidget(b);
                rowButtons.add(b);
                y += h;
            }
        } else {
            // Shop and siege buttons stay inactive while the lord is locked.
            for (LordPayload.Upgrade upgrade : rows()) {
                Button b;
                if (tab == TAB_SHOP) {
                    // On the shop tab a negative cost means the service cannot be bought now. On
                    // the siege tab the same sign means the upgrade is maxed.
                    boolean available = upgrade.cost() >= 0;
                    b = Button.builder(Component.literal(available ? "Buy" : "-"),
                            btn -> Net.sendToServer(new LordUpgradePayload(data.entityId(), upgrade.id())))
                            .bounds(buttonX, y + buttonY(h), UPGRADE_BUTTON, 20).build();
                    b.active = !locked() && available && data.marks() >= upgrade.cost();
                } else {
                    boolean done = upgrade.cost() < 0;
                    // max == 1 marks a one-off building, so its captions are Build/Built rather
                    // than Upgrade/Max.
                    String caption = done ? (upgrade.max() == 1 ? "Built" : "Max")
                            : (upgrade.max() == 1 ? "Build" : "Upgrade");
                    b = Button.builder(Component.literal(caption),
                            btn -> Net.sendToServer(new LordUpgradePayload(data.entityId(), upgrade.id())))
                            .bounds(buttonX, y + buttonY(h), UPGRADE_BUTTON, 20).build();
                    // Inactive once maxed or when it cannot be afforded.
                    b.active = !locked() && !done && data.marks() >= upgrade.cost();
                }
                addRenderableWidget(b);
                rowButtons.add(b);
                y += h;
            }
        }

        // Centres a 60-pixel button horizontally and places it 3 pixels into the footer band.
        addRenderableWidget(Button.builder(Component.literal("Close"), btn -> onClose())
                .bounds(left + (WIDTH - 60) / 2, top + panelHeight() - FOOTER + 3, 60, 20).build());
    }

    /** What the button does depends on where the quest stands. */
    private static String questLabel(LordPayload.Quest quest) {
        // Any state other than OFFER, ACTIVE or READY, for example VOID, falls to "Drop". This
        // matches questPressed, which sends ABANDON for it.
        return switch (quest.state()) {
            case LordQuests.OFFER -> "Accept";
            case LordQuests.ACTIVE -> "Active";
            case LordQuests.READY -> "Turn in";
            default -> "Drop";
        };
    }

    /** Accept, hand in or drop the quest on the server (actions 0, 1 and 2). */
    private void questPressed(LordPayload.Quest quest) {
        int action = switch (quest.state()) {
            case LordQuests.OFFER -> LordQuests.ACCEPT;
            case LordQuests.READY -> LordQuests.TURN_IN;
            default -> LordQuests.ABANDON;
        };
        Net.sendToServer(new QuestActionPayload(data.entityId(), action, quest.key()));
    }

    /** Small icon drawn next to a quest row; unknown ids fall back to paper. */
    static ItemStack icon(String id) {
        // A malformed id gives null and becomes AIR. An id that resolves to AIR also ends up as
        // paper, so the icon never draws empty.
        var loc = ResourceLocation.tryParse(id);
        Item item = loc == null ? Items.AIR : BuiltInRegistries.ITEM.get(loc);
        return item == Items.AIR ? new ItemStack(Items.PAPER) : new ItemStack(item);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Tabs are drawn, not widgets, so left clicks are hit-tested here with the same tabX and
        // vertical band (from +2) that renderBackground fills. Tabs dimmed by the lock can still
        // be selected; their buttons just stay inactive.
        if (button == 0 && my >= tabsTop() + 2 && my < tabsTop() + TABS) {
            for (int i = 0; i < TAB_NAMES.length; i++) {
                if (mx >= tabX(i) && mx < tabX(i) + TAB_WIDTH) {
                    selectTab(i);
                    return true;
                }
            }
        }
        // Clicks outside the tabs go to the buttons through Screen's normal handling.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Screen.render draws renderBackground and the widgets first, so the text and tooltips
        // below are painted on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        int h = rowHeight();
        graphics.drawString(font,
                Component.literal(data.title()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                left + MARGIN, top + 6, 0xFFFFFF);
        // Own coins at the top right, plus who owns this settlement below the title.
        int meterWidth = CoinIcons.width(font, data.marks(), 9);
        // Right-aligns the coin meter by measuring it first. The hover box below reuses meterX.
        int meterX = left + WIDTH - MARGIN - meterWidth;
        CoinIcons.draw(graphics, font, data.marks(), meterX, top + 6, 9, true);
        graphics.drawString(font,
                Component.literal(data.settlement() + " of the ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(data.faction())
                                .withStyle(style -> style.withColor(data.color()))),
                left + MARGIN, top + 18, 0xAAAAAA);
        // Score of the whole settlement under own coins, in the top right corner too.
        String score = "Score " + data.score();
        // The score is right-aligned on the second header line, below the coins.
        int scoreX = left + WIDTH - MARGIN - font.width(score);
        graphics.drawString(font, Component.literal(score).withStyle(ChatFormatting.YELLOW), scoreX, top + 18, 0xFFFF55);

        // At most one tooltip per frame. Each later hover check tests this flag, so earlier,
        // header-level tooltips win over note and row tooltips.
        boolean hasTooltip = false;
        // Hover over a datum for what it is, instead of a column name above it.
        if (mouseX >= meterX && mouseX < left + WIDTH - MARGIN
                && mouseY >= top + 4 && mouseY < top + 16) {
            // The hover box covers the coin meter's span on the first header line, roughly from
            // top + 4 to top + 16.
            graphics.renderTooltip(font,
                    Component.literal("Your coins: " + Coins.format(data.marks())), mouseX, mouseY);
            hasTooltip = true;
        } else if (mouseX >= scoreX && mouseX < left + WIDTH - MARGIN
                && mouseY >= top + 16 && mouseY < top + 28) {
            graphics.renderComponentTooltip(font, java.util.List.of(
                    Component.literal("Settlement score " + data.score()).withStyle(ChatFormatting.YELLOW),
                    Component.literal("Size and upgrades. In a siege the gear score of").withStyle(ChatFormatting.GRAY),
                    Component.literal("every defender is added: that is the strength").withStyle(ChatFormatting.GRAY),
                    Component.literal("of the attackers (at most 1000).").withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
            hasTooltip = true;
        }

        // Exchange rate: how much copper makes one coin, and how much copper the player has.
        int y = top + HEADER;
        // The copper icon is a 16-pixel item, and the text starts 18 pixels right of the margin to
        // clear it.
        graphics.renderItem(new ItemStack(Items.COPPER_INGOT), left + MARGIN, y + 5);
        // Same zero guard as init, so a missing rate displays as "x1".
        int rate = Math.max(1, data.copperPerMark());
        String pair = "x" + rate;
        graphics.drawString(font, Component.literal(pair).withStyle(ChatFormatting.WHITE),
                left + MARGIN + 18, y + 4, 0xFFFFFF);
        // Places "= 1" 4 pixels after the measured "xN" text, and the coin icon 2 pixels after
        // that.
        int resultX = left + MARGIN + 18 + font.width(pair) + 4;
        graphics.drawString(font, Component.literal("= 1").withStyle(ChatFormatting.GRAY),
                resultX, y + 4, 0xAAAAAA);
        CoinIcons.icon(graphics, 3, resultX + font.width("= 1") + 2, y + 3, 9);
        // The red colour matches init's exchange rule: copper below the rate means possible is 0,
        // so every exchange button is dimmed.
        graphics.drawString(font,
                Component.literal("You have " + data.copper())
                        .withStyle(data.copper() >= rate ? ChatFormatting.GRAY : ChatFormatting.RED),
                left + MARGIN + 18, y + 15, 0xAAAAAA);

        // Tab labels: the open one in gold, hovered white, dimmed while locked.
        for (int i = 0; i < TAB_NAMES.length; i++) {
            boolean active = i == tab;
            boolean hover = mouseX >= tabX(i) && mouseX < tabX(i) + TAB_WIDTH
                    && mouseY >= tabsTop() + 2 && mouseY < tabsTop() + TABS;
            boolean off = locked() && i != TAB_QUESTS;
            // Precedence is open tab (gold), then hover (white), then locked (dark grey), then
            // normal grey. A hovered locked tab therefore shows white.
            int colour = active ? 0xFFFFAA00 : hover ? 0xFFFFFFFF : (off ? 0xFF666666 : 0xFFAAAAAA);
            graphics.drawCenteredString(font, TAB_NAMES[i], tabX(i) + TAB_WIDTH / 2, tabsTop() + 7, colour);
        }

        // Section line names the tab; siege adds a note that upgrades are lost on fall.
        int titleY = rowsTop() - SECTION + 3;
        // The section title comes from the tab. The note is drawn 6 pixels after the title and
        // clipped to the rest of the row width.
        String section = tab == TAB_QUESTS ? "Quests"
                : (tab == TAB_SHOP ? "Services" : "Upgrades");
        graphics.drawString(font, Component.literal(section).withStyle(ChatFormatting.GOLD),
                left + MARGIN, titleY, 0xFFAA00);
        int hintX = left + MARGIN + font.width(section) + 6;
        int hintWidth = WIDTH - 2 * MARGIN - font.width(section) - 6;

        // Notes that block something show in red, like a full quest log.
        String note;
        int noteColour;
        // On the Quests tab the server's hint is always shown, even when locked. The locked note
        // applies only to the siege and shop tabs.
        if (tab == TAB_QUESTS) {
            note = data.questHint();
            // The hint turns red only by its prefix, so the server's wording decides the colour.
            noteColour = note.startsWith("Your quest log is full") || note.startsWith("The ") ? 0xFF5555 : 0x777777;
        } else if (locked()) {
            note = "Locked: needs Neutral reputation";
            noteColour = 0xFF5555;
        } else {
            note = tab == TAB_SIEGE ? "lost if the settlement falls" : "";
            noteColour = 0x555555;
        }
        // The last argument turns off the text shadow. clip keeps the note inside hintWidth.
        graphics.drawString(font, clip(note, hintWidth), hintX, titleY, noteColour, false);

        // The hover area covers only the visible part of the note, the smaller of its full width
        // and the clip width.
        if (!hasTooltip && !note.isEmpty() && mouseX >= hintX
                && mouseX < hintX + Math.min(hintWidth, font.width(note))
                && mouseY >= titleY - 1 && mouseY < titleY + 9) {
            // The full note on hover; when locked, the reason sent by the server.
            String tip = tab != TAB_QUESTS && locked() ? data.locked() : note;
            // When locked on a non-quest tab, the tooltip shows data.locked() rather than the
            // fixed note text.
            graphics.renderTooltip(font, Component.literal(tip).withStyle(ChatFormatting.GRAY), mouseX, mouseY);
            hasTooltip = true;
        }

        // Quests use their own list and layout, so rendering ends here for that tab.
        if (tab == TAB_QUESTS) {
            renderQuests(graphics, mouseX, mouseY, h, hasTooltip);
            return;
        }

        List<LordPayload.Upgrade> rows = rows();
        y = rowsTop();
        if (rows.isEmpty()) {
            graphics.drawString(font,
                    Component.literal(tab == TAB_SHOP ? "The lord has nothing to offer you right now."
                            : "Nothing to build here.").withStyle(ChatFormatting.GRAY),
                    left + MARGIN, y + nameY(h) + 5, 0xAAAAAA);
        }
        // Leaves room for the price left of the button.
        int textWidth = WIDTH - 2 * MARGIN - UPGRADE_BUTTON - 6 - 64;
        // Text width is 300 - 16 - 56 - 6 - 64 = 158 pixels, leaving 64 pixels for the price
        // between the text and the button column.
        for (int i = 0; i < rows.size(); i++) {
            LordPayload.Upgrade row = rows.get(i);
            boolean service = tab == TAB_SHOP;
            // The level counter is left out for services and for one-off buildings. Example: level
            // 2 of 5 shows "  2/5".
            String level = service || row.max() == 1 ? "" : "  " + row.level() + "/" + row.max();
            graphics.drawString(font,
                    Component.literal(row.name())
                            .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)
                            .append(Component.literal(level).withStyle(ChatFormatting.YELLOW)),
                    left + MARGIN, y + nameY(h), 0xFFFFFF);
            // A service that cannot be bought shows its text in red instead of the usual grey.
            boolean sold = service && row.cost() < 0;
            // sold is true only for a shop service with negative cost. Siege rows with negative
            // cost are maxed and stay grey.
            graphics.drawString(font, Component.literal(clip(row.now(), textWidth))
                            .withStyle(sold ? ChatFormatting.RED : ChatFormatting.GRAY),
                    left + MARGIN, y + textY(h), 0xAAAAAA);
            // Price beside the button, with a tooltip when it cannot be afforded.
            if (row.cost() >= 0) {
                // The price is right-aligned 6 pixels left of the button column and is skipped
                // entirely for negative costs.
                int priceWidth = CoinIcons.width(font, row.cost(), 9);
                int priceX = left + WIDTH - MARGIN - UPGRADE_BUTTON - 6 - priceWidth;
                CoinIcons.draw(graphics, font, row.cost(), priceX, y + priceY(h), 9, true);
                // Checked only when the player cannot afford the price, so affordable prices have
                // no tooltip.
                if (!hasTooltip && data.marks() < row.cost()
                        && mouseX >= priceX && mouseX < priceX + priceWidth
                        && mouseY >= y + priceY(h) - 2 && mouseY < y + priceY(h) + 11) {
                    graphics.renderTooltip(font,
                            Component.literal("You have " + Coins.format(data.marks()))
                                    .withStyle(ChatFormatting.RED), mouseX, mouseY);
                    hasTooltip = true;
                }
            }

            // The size guard avoids an out-of-range read if the row list and rowButtons ever
            // differ in length.
            Button button = i < rowButtons.size() ? rowButtons.get(i) : null;
            // Text hover covers only the second, descriptive line of the row; the button covers
            // the rest.
            boolean textHovered = mouseX >= left + MARGIN && mouseX < left + MARGIN + textWidth
                    && mouseY >= y + textY(h) - 1 && mouseY < y + textY(h) + 10;
            if (!hasTooltip && ((button != null && button.isHovered()) || textHovered)) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(row.name()).withStyle(ChatFormatting.GOLD));
                if (service) {
                    lines.add(Component.literal(row.now()).withStyle(sold ? ChatFormatting.RED : ChatFormatting.GRAY));
                    // Unsellable services show no cost line, since their cost is negative.
                    if (!sold) lines.add(Component.literal("Costs " + Coins.format(row.cost()))
                            .withStyle(data.marks() >= row.cost() ? ChatFormatting.YELLOW : ChatFormatting.RED));
                } else {
                    lines.add(Component.literal("Now: " + row.now()).withStyle(ChatFormatting.GRAY));
                    // An empty next means the upgrade is maxed, so both the Next and Costs lines
                    // are left out.
                    if (!row.next().isEmpty()) {
                        lines.add(Component.literal("Next: " + row.next()).withStyle(ChatFormatting.GREEN));
                        lines.add(Component.literal("Costs " + Coins.format(row.cost()))
                                .withStyle(data.marks() >= row.cost() ? ChatFormatting.YELLOW : ChatFormatting.RED));
                    }
                }
                // The lock reason is added last, below any cost, for both shop and siege rows.
                if (locked()) lines.add(Component.literal(data.locked()).withStyle(ChatFormatting.RED));
                graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
                hasTooltip = true;
            }
            y += h;
        }
    }

    /** The Quests tab: icon, title, one line of story and the reward. Hover shows all of it. */
    private void renderQuests(GuiGraphics graphics, int mouseX, int mouseY, int h, boolean hasTooltip) {
        // hasTooltip arrives by value, so a header or note tooltip already drawn this frame blocks
        // every quest tooltip.
        List<LordPayload.Quest> quests = data.quests();
        int y = rowsTop();
        if (quests.isEmpty()) {
            graphics.drawString(font,
                    Component.literal("The lord has no work for you right now.").withStyle(ChatFormatting.GRAY),
                    left + MARGIN, y + nameY(h) + 5, 0xAAAAAA);
            return;
        }
        // The same right edge as the price column on the other tabs, 6 pixels left of the buttons.
        int rewardRight = left + WIDTH - MARGIN - UPGRADE_BUTTON - 6;
        for (int i = 0; i < quests.size(); i++) {
            LordPayload.Quest quest = quests.get(i);
            // Centres the 16-pixel item icon vertically in the row.
            graphics.renderItem(icon(quest.icon()), left + MARGIN, y + (h - 16) / 2);

            // Reward on the right, coins with their icon, reputation in green.
            int reward = 0;
            // Coins sit on the name line and reputation on the text line. Both are right-aligned
            // to rewardRight, so the space kept for them is the wider of the two.
            if (quest.coins() > 0) {
                int coinWidth = CoinIcons.width(font, quest.coins(), 9);
                CoinIcons.draw(graphics, font, quest.coins(), rewardRight - coinWidth, y + nameY(h), 9, true);
                reward = coinWidth;
            }
            if (quest.reputation() > 0) {
                String rep = "+" + quest.reputation() + " rep";
                int repWidth = font.width(rep);
                graphics.drawString(font, rep, rewardRight - repWidth, y + textY(h), 0x55FF55, true);
                reward = Math.max(reward, repWidth);
            }

            int textLeft = left + MARGIN + ICON_SPACE;
            // Example without rewards: rewardRight is left + 230 and textLeft is left + 28, so
            // textWidth = 230 - 6 - 28 = 196 pixels.
            int textWidth = rewardRight - 6 - reward - textLeft;
            // READY titles are green and VOID titles dark grey; the story line below also marks
            // ACTIVE in yellow and VOID in red.
            ChatFormatting titleColour = quest.state() == LordQuests.READY ? ChatFormatting.GREEN
                    : (quest.state() == LordQuests.VOID ? ChatFormatting.DARK_GRAY : ChatFormatting.WHITE);
            graphics.drawString(font,
                    Component.literal(clip(quest.title(), textWidth))
                            .withStyle(titleColour, ChatFormatting.BOLD),
                    textLeft, y + nameY(h), 0xFFFFFF);
            ChatFormatting lineColour = quest.state() == LordQuests.READY ? ChatFormatting.GREEN
                    : (quest.state() == LordQuests.VOID ? ChatFormatting.RED
                    : (quest.state() == LordQuests.ACTIVE ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
            graphics.drawString(font, Component.literal(clip(quest.text(), textWidth))
                            .withStyle(lineColour),
                    textLeft, y + textY(h), 0xAAAAAA);

            // The quest's own tooltip: title, story line, the long story and the reward.
            Button button = i < rowButtons.size() ? rowButtons.get(i) : null;
            // Row hover spans the whole row height from the margin up to the reward edge, leaving
            // the button column to button.isHovered.
            boolean hovered = mouseX >= left + MARGIN && mouseX < rewardRight
                    && mouseY >= y && mouseY < y + h;
            if (!hasTooltip && ((button != null && button.isHovered()) || hovered)) {
                graphics.renderComponentTooltip(font, questTooltip(quest), mouseX, mouseY);
                hasTooltip = true;
            }
            y += h;
        }
    }

    /**
     * The lines are title, short text, detail split on "\n" with blank lines skipped, a reward
     * line only when coins or reputation is positive, and a closing hint chosen by state.
     */
    private static List<Component> questTooltip(LordPayload.Quest quest) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(quest.title()).withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal(quest.text())
                .withStyle(quest.state() == LordQuests.VOID ? ChatFormatting.RED : ChatFormatting.WHITE));
        for (String line : quest.detail().split("\n")) {
            if (!line.isEmpty()) lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
        }
        List<String> parts = new ArrayList<>();
        if (quest.coins() > 0) parts.add(Coins.format(quest.coins()));
        if (quest.reputation() > 0) parts.add("+" + quest.reputation() + " reputation");
        if (!parts.isEmpty()) {
            lines.add(Component.literal("Reward: " + String.join(", ", parts)).withStyle(ChatFormatting.YELLOW));
        }
        lines.add(Component.literal(switch (quest.state()) {
            case LordQuests.OFFER -> "Accept: it goes into your quest log (button below your inventory).";
            case LordQuests.ACTIVE -> "In progress. Come back when it is done.";
            case LordQuests.READY -> "Ready: hand it in for the reward.";
            default -> "Drop it to free the slot in your quest log.";
        }).withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** Cuts text with ... so it never runs into the button column. */
    private String clip(String text, int maxWidth) {
        // A zero or negative width gives an empty string. Otherwise characters are trimmed from
        // the end until the cut plus "..." fits. If even "..." is too wide, the loop empties cut
        // and "..." alone is returned.
        if (maxWidth <= 0) return "";
        if (font.width(text) <= maxWidth) return text;
        String cut = text;
        while (!cut.isEmpty() && font.width(cut + "...") > maxWidth) cut = cut.substring(0, cut.length() - 1);
        return cut + "...";
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The local height shadows Screen's height field in this method. The gold fill is drawn
        // first and the dark panel over it, leaving a 2-pixel border.
        renderTransparentBackground(graphics);
        int height = panelHeight();
        int h = rowHeight();
        graphics.fill(left - 2, top - 2, left + WIDTH + 2, top + height + 2, 0xFF8A6A2B);
        graphics.fill(left, top, left + WIDTH, top + height, 0xF0201810);
        // Currency strip under the header.
        int y = top + HEADER;
        // Translucent band behind the exchange row, inset by half the margin and 1 pixel top and
        // bottom.
        graphics.fill(left + MARGIN / 2, y + 1, left + WIDTH - MARGIN / 2, y + FOOTER - 1, 0x40FFFFFF);

        // Tab strip: active tab raised, the rest recessed.
        int tabsTop = tabsTop();
        // A one-pixel line under the tabs. The open tab's fills reach tabsTop + TABS and cover it,
        // so that tab looks joined to the panel, while the others stop 1 pixel short.
        graphics.fill(left + MARGIN / 2, tabsTop + TABS - 1, left + WIDTH - MARGIN / 2, tabsTop + TABS, 0xFF8A6A2B);
        for (int i = 0; i < TAB_NAMES.length; i++) {
            int tx = tabX(i);
            boolean active = i == tab;
            graphics.fill(tx, tabsTop + 2, tx + TAB_WIDTH, tabsTop + TABS - (active ? 0 : 1),
                    active ? 0xFF8A6A2B : 0xFF4A3818);
            graphics.fill(tx + 1, tabsTop + 3, tx + TAB_WIDTH - 1, tabsTop + TABS - (active ? 0 : 1),
                    active ? 0xFF3A2A14 : 0xFF2A2010);
        }

        // The row fill follows the tab; quest rows are coloured by their state.
        int rowColour = tab == TAB_QUESTS ? 0x3060E070 : (tab == TAB_SHOP ? 0x3080D0FF : 0x30FFD080);
        y = rowsTop();
        // currentRowCount counts only the open tab's rows, so unused rows in the taller panel stay
        // unfilled.
        for (int i = 0; i < currentRowCount(); i++) {
            int colour = rowColour;
            if (tab == TAB_QUESTS) {
                int state = data.quests().get(i).state();
                // READY quest rows are green, VOID red and ACTIVE yellow. OFFER and other states
                // keep the tab colour.
                colour = state == LordQuests.READY ? 0x4040FF40 : (state == LordQuests.VOID ? 0x30FF4040
                        : (state == LordQuests.ACTIVE ? 0x30FFE060 : rowColour));
            }
            // Leaves a 1-pixel gap at the top and bottom of each row so neighbouring rows stay
            // visually apart.
            graphics.fill(left + MARGIN / 2, y + 1, left + WIDTH - MARGIN / 2, y + h - 1, colour);
            y += h;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the window is open.
        return false;
    }
}
