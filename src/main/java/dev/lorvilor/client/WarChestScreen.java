/*
 * A siege shop screen that shows a WarChestPayload snapshot as a list of buyable entries. Entries
 * come from either the chest rows or the lord upgrades, with a tab bar when upgrades exist, and
 * each buy button sends a WarChestBuyPayload carrying that entry's id. entries() turns the current
 * tab's data into Entry records, and shownEntries() slices them by scroll and visible(). init(),
 * render() and renderBackground() all walk that same slice, so buttons, text and row fills line up
 * by index. Layout fields are computed in init, so anything that changes data, tab, scroll or the
 * countdown calls rebuildWidgets to rerun it.
 */
package dev.lorvilor.client;

import dev.lorvilor.coins.Coins;
import dev.lorvilor.network.LordPayload;
import dev.lorvilor.network.WarChestBuyPayload;
import dev.lorvilor.network.WarChestPayload;
import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Client-side War Chest UI: chest rows and lord upgrades bought during a siege. */
public class WarChestScreen extends Screen {
    /**
     * Layout sizes in GUI pixels: the panel height is HEADER, STATUS, optional TABS and FOOTER
     * plus ROW_HEIGHT per visible row, while the width is fixed.
     */
    private static final int WIDTH = 320;
    private static final int HEADER = 32;
    private static final int STATUS = 16;
    private static final int TABS = 18;
    private static final int ROW_HEIGHT = 24;
    private static final int FOOTER = 26;
    private static final int MARGIN = 8;
    private static final int BUTTON_WIDTH = 56;
    private static final int TOOLTIP_WIDTH = 220;
    private static final int TAB_WIDTH = 72;
    /**
     * Tab indexes are also positions in TAB_NAMES and the slot number passed to tabX.
     */
    private static final int TAB_CHEST = 0;
    private static final int TAB_UPGRADES = 1;
    private static final String[] TAB_NAMES = {"War Chest", "Upgrades"};

    /** Remembered between openings. */
    private static int lastTab = TAB_CHEST;

    /**
     * Replaced wholesale by update; every layout and label is derived from it again on the next
     * rebuild.
     */
    private WarChestPayload data;
    private int left;
    private int top;
    /**
     * Index of the first shown entry, kept within 0..maxScroll() by init and scrollBy.
     */
    private int scroll;
    /**
     * Client ticks until the chest closes, at 20 per second; tick counts it down and stops at 0.
     */
    private int ticksLeft;
    /**
     * Starts from the tab chosen last in any instance, but the constructor and update fall back to
     * the chest tab when the payload has no upgrades.
     */
    private int tab = lastTab;
    /**
     * Buy buttons of the shown rows in display order, so buttons.get(i) belongs to
     * shownEntries().get(i); the Close button is not kept here.
     */
    private final List<Button> buttons = new ArrayList<>();

    /** one row of the current tab, ready for display */
    private record Entry(String id, String name, String level, String line,
                         ChatFormatting lineColor, boolean done, List<Component> tooltip,
                         long cost, String label) {}

    /**
     * Only stores the snapshot; the screen has no size yet, so layout waits for init.
     */
    public WarChestScreen(WarChestPayload data) {
        super(Component.literal("War Chest"));
        this.data = data;
        // A negative seconds value becomes 0, which makes open() false at once; 30 seconds gives
        // 600 ticks.
        this.ticksLeft = Math.max(0, data.seconds()) * 20;
        if (data.upgrades().isEmpty()) tab = TAB_CHEST;
    }

    public int warId() {
        return data.warId();
    }

    /** Replaces the shown data and restarts the countdown. */
    public void update(WarChestPayload data) {
        this.data = data;
        this.ticksLeft = Math.max(0, data.seconds()) * 20;
        // An empty upgrade list also hides the tab bar, so forcing the chest tab keeps entries()
        // on a list the user can see.
        if (data.upgrades().isEmpty()) tab = TAB_CHEST;
        // The new data may hold fewer entries; init, rerun here, clamps scroll so the page does
        // not start past the end.
        rebuildWidgets();
    }

    /**
     * Buying needs both the server's open flag and local time left; the flag alone no longer
     * counts once the countdown hits 0.
     */
    private boolean open() {
        return data.open() && ticksLeft > 0;
    }

    /** a tab bar only exists when there is something to switch between */
    private boolean hasTabs() {
        return !data.upgrades().isEmpty();
    }

    /** everything the current tab offers, in one shape for display */
    private List<Entry> entries() {
        List<Entry> result = new ArrayList<>();
        if (tab == TAB_UPGRADES) {
            for (LordPayload.Upgrade upgrade : data.upgrades()) {
                // A negative cost marks a finished upgrade; the same value goes into Entry.cost,
                // where it hides the price and disables the button.
                boolean maxed = upgrade.cost() < 0;
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal(upgrade.name()).withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Now: " + upgrade.now()).withStyle(ChatFormatting.GRAY));
                if (!upgrade.next().isEmpty()) {
                    tooltip.add(Component.literal("Next: " + upgrade.next()).withStyle(ChatFormatting.GREEN));
                }
                tooltip.add(Component.literal("Lost if the settlement falls.")
                    .withStyle(ChatFormatting.DARK_GRAY));
                // Ids get an upgrade: prefix so the buy payload can tell them apart from chest row
                // ids; a single-level upgrade shows no level counter and reads Build or Built
                // instead of Upgrade or Max.
                result.add(new Entry("upgrade:" + upgrade.id(),
                    upgrade.name(),
                    upgrade.max() > 1 ? "  " + upgrade.level() + "/" + upgrade.max() : "",
                    maxed ? upgrade.now() : "Next: " + upgrade.next(),
                    maxed ? ChatFormatting.GREEN : ChatFormatting.GRAY,
                    maxed, tooltip, upgrade.cost(),
                    maxed ? (upgrade.max() == 1 ? "Built" : "Max")
                        : (upgrade.max() == 1 ? "Build" : "Upgrade")));
            }
            return result;
        }
        for (WarChestPayload.Row row : data.rows()) {
            // A non-empty note blocks normal buying: with a level above 0 the row counts as done
            // and turns green, otherwise its note replaces the text in red.
            boolean blocked = !row.note().isEmpty();
            boolean forSale = row.cost() >= 0;
            boolean owned = row.level() > 0;
            boolean done = blocked && owned;
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal(row.name()).withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.literal(row.text()).withStyle(ChatFormatting.GRAY));
            if (blocked) {
                tooltip.add(Component.literal(row.note())
                    .withStyle(owned ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            // Labels: no price and owned gives Done, no price and unowned gives -, a first
            // purchase or a single-level row gives Buy, and a further level of a multi-level row
            // gives Upgrade.
            result.add(new Entry(row.id(),
                row.name(),
                row.max() > 1 ? "  " + row.level() + "/" + row.max() : "",
                blocked ? row.note() : row.text(),
                done ? ChatFormatting.GREEN : (blocked ? ChatFormatting.RED : ChatFormatting.GRAY),
                done, tooltip,
                row.cost(),
                !forSale ? (owned ? "Done" : "-")
                    : ((!owned || row.max() <= 1) ? "Buy" : "Upgrade")));
        }
        return result;
    }

    private int rowCount() {
        // Uses the longer of the two lists, not the current tab's, so the panel keeps one height
        // when switching tabs; the minimum of 1 leaves room for the empty notice.
        return Math.max(1, Math.max(data.rows().size(), data.upgrades().size()));
    }

    /** chrome around the rows: header, tabs, footer */
    private int fixedHeight() {
        return HEADER + STATUS + (hasTabs() ? TABS : 0) + FOOTER;
    }

    /** Rows that fit on screen at once. */
    private int visible() {
        // Keeps 8 pixels of screen height spare; at height 240 with tabs, fixedHeight is 92, so
        // (240-8-92)/24 = 5 rows, then capped by rowCount().
        int fits = Math.max(1, (height - 8 - fixedHeight()) / ROW_HEIGHT);
        return Math.min(fits, rowCount());
    }

    private int maxScroll() {
        // Based on the current tab's entries, so a shorter tab may not scroll even though the
        // panel was sized for the longer one.
        return Math.max(0, entries().size() - visible());
    }

    private List<Entry> shownEntries() {
        List<Entry> all = entries();
        // start is clamped so subList never gets a start past the end, even before init has
        // clamped scroll.
        int start = Math.min(scroll, all.size());
        return all.subList(start, Math.min(all.size(), start + visible()));
    }

    /** Panel height for the rows actually shown. */
    private int panelHeight() {
        return fixedHeight() + visible() * ROW_HEIGHT;
    }

    /** y of the tab bar, when there is one */
    private int tabsTop() {
        return top + HEADER + STATUS;
    }

    private int rowsTop() {
        return tabsTop() + (hasTabs() ? TABS : 0);
    }

    /**
     * Tabs are TAB_WIDTH wide with a 2-pixel gap, so tab 1 starts at left + 8 + 74.
     */
    private int tabX(int index) {
        return left + MARGIN + index * (TAB_WIDTH + 2);
    }

    @Override
    protected void init() {
        // Clamped first because shownEntries below reads scroll, and new data or a resize can
        // leave it past the end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        left = (width - WIDTH) / 2;
        top = (height - panelHeight()) / 2;
        buttons.clear();
        int y = rowsTop();
        for (Entry entry : shownEntries()) {
            // Each button captures its entry's id and the current warId; since buttons are rebuilt
            // on every layout change, a click buys the row drawn beside it.
            Button button = Button.builder(Component.literal(entry.label()),
                    pressed -> Net.sendToServer(new WarChestBuyPayload(data.warId(), entry.id())))
                .bounds(left + WIDTH - MARGIN - BUTTON_WIDTH, y + 2, BUTTON_WIDTH, 20).build();
            // Enabled only while open, with a price, and when the balance covers it; 40 marks
            // against a cost of 50 leaves it disabled.
            button.active = open() && entry.cost() >= 0 && data.marks() >= entry.cost();
            addRenderableWidget(button);
            buttons.add(button);
            y += ROW_HEIGHT;
        }
        // Close sits centered in the footer, 3 pixels below its top.
        addRenderableWidget(Button.builder(Component.literal("Close"), pressed -> onClose())
            .bounds(left + (WIDTH - 60) / 2, top + panelHeight() - FOOTER + 3, 60, 20).build());
    }

    private void selectTab(int next) {
        // Clicking the current tab does nothing, so its scroll position survives.
        if (next == tab) return;
        tab = next;
        lastTab = next;
        // The other tab may hold fewer entries, so it starts from the top.
        scroll = 0;
        rebuildWidgets();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The hit area is the tab strip below its 2-pixel top gap, matching where renderBackground
        // fills the tabs; a hit consumes the click before any widget sees it.
        if (hasTabs() && button == 0 && y >= tabsTop() + 2 && y < tabsTop() + TABS) {
            for (int i = 0; i < TAB_NAMES.length; i++) {
                if (x >= tabX(i) && x < tabX(i) + TAB_WIDTH) {
                    selectTab(i);
                    return true;
                }
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown runs only on the client; update restarts it from the server's seconds.
        if (ticksLeft > 0) {
            ticksLeft--;
            if (ticksLeft == 0) rebuildWidgets(); // buttons grey out as the clock runs out
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Header tooltips set this first, which keeps row tooltips from drawing over them in the
        // same frame.
        boolean tooltipDrawn = false;

        graphics.drawString(font, Component.literal("War Chest")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
            left + MARGIN, top + 6, 0xFFFFFF);
        // Right side: your balance, and below it a short note on prices,
        // explained in full by its tooltip.
        int moneyWidth = CoinIcons.width(font, data.marks(), 9);
        // Right-aligns the balance against the panel's inner edge.
        int moneyLeft = left + WIDTH - MARGIN - moneyWidth;
        CoinIcons.draw(graphics, font, data.marks(), moneyLeft, top + 6, 9, true);

        // factor turns the server's percentage into a multiplier, so 150 reads Prices x1.5.
        String priceNote = "Prices " + factor(data.percent());
        int noteRight = left + WIDTH - MARGIN;
        int noteLeft = noteRight - font.width(priceNote);
        // The place and opponent text is clipped to end 16 pixels before the price note so the two
        // never overlap.
        graphics.drawString(font, Component.literal(clip(data.place() + " " + data.against(),
                noteLeft - left - 16)).withStyle(ChatFormatting.GRAY),
            left + MARGIN, top + 18, 0xAAAAAA);
        graphics.drawString(font, Component.literal(priceNote).withStyle(ChatFormatting.YELLOW),
            noteLeft, top + 18, 0xFFFF55);

        // The balance hover zone runs from the coins to the right edge on the first header line.
        if (mouseX >= moneyLeft && mouseX < noteRight && mouseY >= top + 4 && mouseY < top + 16) {
            graphics.renderTooltip(font,
                Component.literal("Your coins: " + Coins.format(data.marks())), mouseX, mouseY);
            tooltipDrawn = true;
        } else if (mouseX >= noteLeft && mouseX < noteRight
                && mouseY >= top + 16 && mouseY < top + 28) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("Prices " + factor(data.percent()))
                .withStyle(ChatFormatting.YELLOW));
            // A negative strength means no adaptive strength applies, so the tooltip names base
            // prices instead.
            if (data.strength() >= 0) {
                lines.add(Component.literal("Siege strength " + data.strength()
                        + ": prices grow with it").withStyle(ChatFormatting.GRAY));
                lines.add(Component.literal("(strength / 200, from 0.5x to 2x).")
                    .withStyle(ChatFormatting.GRAY));
            } else {
                lines.add(Component.literal("Base prices (no adaptive strength).")
                    .withStyle(ChatFormatting.GRAY));
            }
            lines.add(Component.literal("Upgrades always cost what the lord asks.")
                .withStyle(ChatFormatting.DARK_GRAY));
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            tooltipDrawn = true;
        }

        int statusY = top + HEADER + 3;
        if (open()) {
            // Rounds up to whole seconds: 1 to 20 ticks show 1 s, so 0 s never appears while open.
            int seconds = (ticksLeft + 19) / 20;
            graphics.drawString(font, Component.literal(data.status() + " ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(seconds + " s")
                        .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                    .append(Component.literal(" - buy now!").withStyle(ChatFormatting.GREEN)),
                left + MARGIN, statusY, 0x55FF55);
        } else if (data.open()) {
            // open, but the countdown has run out
            graphics.drawString(font, Component.literal(
                    "The wave is coming. The chest is closed until it is beaten.")
                .withStyle(ChatFormatting.RED), left + MARGIN, statusY, 0xFF5555);
        } else {
            // Closed by the server: its status text, clipped to the panel's inner width.
            graphics.drawString(font, Component.literal(clip(data.status(), WIDTH - MARGIN * 2))
                .withStyle(ChatFormatting.RED), left + MARGIN, statusY, 0xFF5555);
        }

        if (hasTabs()) {
            for (int i = 0; i < TAB_NAMES.length; i++) {
                boolean active = i == tab;
                boolean hot = mouseX >= tabX(i) && mouseX < tabX(i) + TAB_WIDTH
                    && mouseY >= tabsTop() + 2 && mouseY < tabsTop() + TABS;
                // ARGB colors: active tab gold, hovered white, the rest grey.
                int color = active ? 0xFFFFAA00 : (hot ? 0xFFFFFFFF : 0xFFAAAAAA);
                graphics.drawCenteredString(font, TAB_NAMES[i], tabX(i) + TAB_WIDTH / 2,
                    tabsTop() + 7, color);
            }
        }

        int y = rowsTop();
        List<Entry> rows = shownEntries();
        if (rows.isEmpty()) {
            graphics.drawString(font, Component.literal("Nothing for sale here.")
                .withStyle(ChatFormatting.GRAY), left + MARGIN, y + 8, 0xAAAAAA);
        }
        int textWidth = 188; // leaves room for the price tag and the Buy button
        for (int i = 0; i < rows.size(); i++) {
            Entry row = rows.get(i);
            graphics.drawString(font, Component.literal(row.name())
                    .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)
                    .append(Component.literal(row.level()).withStyle(ChatFormatting.YELLOW)),
                left + MARGIN, y + 3, 0xFFFFFF);
            graphics.drawString(font, Component.literal(clip(row.line(), textWidth))
                .withStyle(row.lineColor()), left + MARGIN, y + 13, 0xAAAAAA);
            // what the button beside it will cost
            if (row.cost() >= 0) {
                // Right-aligns the price 6 pixels left of the buy button, whatever its width.
                int priceX = left + WIDTH - MARGIN - BUTTON_WIDTH - 6
                    - CoinIcons.width(font, row.cost(), 9);
                CoinIcons.draw(graphics, font, row.cost(), priceX, y + 8, 9, true);
            }
            // Rows and buttons share indexes; the null check covers a row with no matching button.
            Button button = i < buttons.size() ? buttons.get(i) : null;
            boolean hovered = mouseX >= left + MARGIN && mouseX < left + WIDTH - MARGIN
                && mouseY >= y && mouseY < y + ROW_HEIGHT;
            // A row's tooltip shows when the row or its button is hovered, unless a header tooltip
            // was already drawn.
            if (!tooltipDrawn && (hovered || (button != null && button.isHovered()))) {
                List<FormattedCharSequence> tip = new ArrayList<>();
                for (Component line : row.tooltip()) {
                    // Each line is wrapped to TOOLTIP_WIDTH pixels, which turns the tooltip into
                    // FormattedCharSequence lines.
                    tip.addAll(font.split(line, TOOLTIP_WIDTH));
                }
                if (row.cost() >= 0) {
                    // red when the balance cannot cover it
                    tip.add(Component.literal("Costs " + Coins.format(row.cost()))
                        .withStyle(data.marks() >= row.cost()
                            ? ChatFormatting.YELLOW : ChatFormatting.RED)
                        .getVisualOrderText());
                }
                graphics.renderTooltip(font, tip, mouseX, mouseY);
                tooltipDrawn = true; // at most one tooltip per frame
            }
            y += ROW_HEIGHT;
        }

        if (maxScroll() > 0) {
            // A 1-based range: scroll 2 with 5 visible out of 9 gives 3-7 of 9.
            String page = (scroll + 1) + "-" + (scroll + visible()) + " of "
                + entries().size() + " (scroll)";
            graphics.drawString(font, Component.literal(page).withStyle(ChatFormatting.DARK_GRAY),
                left + MARGIN, top + panelHeight() - FOOTER + 9, 0x555555);
        }
    }

    private static String factor(int percent) {
        // Traces: 200 gives x2, 150 gives x1.5 because 50 ends in 0, 125 gives x1.25, and 105
        // gives x1.05 through the padding zero.
        int whole = percent / 100;
        int fraction = percent % 100;
        if (fraction == 0) return "x" + whole;
        if (fraction % 10 == 0) return "x" + whole + "." + (fraction / 10);
        return "x" + whole + "." + (fraction < 10 ? "0" : "") + fraction;
    }

    private String clip(String text, int width) {
        // Text that already fits is returned unchanged, without an ellipsis.
        if (font.width(text) <= width) return text;
        String value = text;
        // Drops one character at a time until the text plus an ellipsis fits; if nothing fits,
        // only the ellipsis is left.
        while (!value.isEmpty() && font.width(value + "...") > width) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Only vertical wheel movement scrolls the list.
        return scrollBy(vertical);
    }

    private boolean scrollBy(double delta) {
        // Moves one row per wheel event whatever the delta's size, and a positive delta (wheel up)
        // lowers scroll; true is returned even at either end, so the event is always consumed.
        int next = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
        if (next != scroll) {
            scroll = next;
            rebuildWidgets(); // buttons follow their rows; labels are drawn with the page
        }
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fills follow the layout helpers: a border 2 pixels outside the panel, then the body, the
        // status strip tinted by open(), the tabs, and one tint per shown row.
        this.renderTransparentBackground(graphics);
        int panelBottom = top + panelHeight();
        graphics.fill(left - 2, top - 2, left + WIDTH + 2, panelBottom + 2, 0xFF8A6A2B);
        graphics.fill(left, top, left + WIDTH, panelBottom, 0xF0201810);
        graphics.fill(left + 4, top + HEADER, left + WIDTH - 4, top + HEADER + STATUS - 2,
            open() ? 0x3055FF55 : 0x30FF5555);
        if (hasTabs()) {
            int ty = tabsTop();
            graphics.fill(left + 4, ty + TABS - 1, left + WIDTH - 4, ty + TABS, 0xFF8A6A2B);
            for (int i = 0; i < TAB_NAMES.length; i++) {
                int tx = tabX(i);
                boolean active = i == tab;
                // The active tab reaches the rule line and merges with it; inactive tabs stop one
                // pixel short, which sets the active one apart.
                graphics.fill(tx, ty + 2, tx + TAB_WIDTH, ty + TABS - (active ? 0 : 1),
                    active ? 0xFF8A6A2B : 0xFF4A3818);
                graphics.fill(tx + 1, ty + 3, tx + TAB_WIDTH - 1,
                    ty + TABS - (active ? 0 : 1), active ? 0xFF3A2A14 : 0xFF2A2010);
            }
        }
        int y = rowsTop();
        // Row tints: done rows green, other chest rows gold, other upgrade rows blue.
        boolean shop = tab == TAB_CHEST;
        for (Entry row : shownEntries()) {
            graphics.fill(left + 4, y + 1, left + WIDTH - 4, y + ROW_HEIGHT - 1,
                row.done() ? 0x3055FF55 : (shop ? 0x30FFD080 : 0x3080D0FF));
            y += ROW_HEIGHT;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the siege does not stop for your shopping
    }
}
