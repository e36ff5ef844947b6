/*
 * Shows a scrollable, centred table of trade rows from a TradePayload. Each row has a price in
 * coins and up to two items, a result item or coin gain, a stock or order note and an action
 * button. init clamps the scroll offset, centres the panel and builds one button per visible row;
 * a click sends the row's server index, its kind and the shift state to the server. New payloads
 * are swapped in through update, which rebuilds the screen, and removing the screen sends a close
 * message for the trader entity. init, render and renderBackground all walk the same window of
 * rows, from scroll to scroll + visible().
 */
package dev.lorvilor.client;

import dev.lorvilor.coins.Coins;
import dev.lorvilor.network.TradeActionPayload;
import dev.lorvilor.network.TradeClosePayload;
import dev.lorvilor.network.TradePayload;
import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * An ordinary list window for buying and selling. The server sends fresh payloads which are
 * swapped in through {@link #update}, so the list redraws without reopening anything.
 */
public class TradeScreen extends Screen {
    private static final int WIDTH = 320;
    private static final int HEADER = 44;
    private static final int ROW = 24;
    private static final int FOOTER = 30;
    /**
     * At most eight rows are shown at once, and fewer if the window height leaves less room.
     */
    private static final int MAX_VISIBLE = 8;

    private static final int MARGIN = 8;
    private static final int BUTTON = 56;
    // Fixed columns across the row.
    private static final int COSTS_X = MARGIN;
    /**
     * Column offsets from the panel's left edge: costs start at 8, the arrow sits at 150, the
     * result icon at 168 and the stock note at 220, and the button takes the last 56 px before the
     * right margin.
     */
    private static final int ARROW_X = 150;
    private static final int RESULT_X = 168;
    private static final int STOCK_X = 220;

    private TradePayload data;
    private int left;
    private int top;
    /**
     * Index of the first shown row; it is kept across rebuilds and clamped in init.
     */
    private int scroll;
    /**
     * Row buttons in display order, so buttons.get(i - scroll) belongs to row i.
     */
    private final List<Button> buttons = new ArrayList<>();

    public TradeScreen(TradePayload data) {
        super(Component.literal(data.title()));
        this.data = data;
    }

    public int entityId() {
        return data.entityId();
    }

    /**
     * The server sent a fresher payload. The rows and buttons were built from the old one, so
     * they are rebuilt against the new one.
     */
    public void update(TradePayload payload) {
        this.data = payload;
        // init runs again: it clamps the scroll, so a row count that shrank does not leave it past
        // the end, and recentres the panel, since its height may have changed.
        rebuildWidgets();
    }

    private int visible() {
        // Rows that fit the window height, at least one. A 240 px window gives (240 - 82) / 24 =
        // 6. The result is then capped at MAX_VISIBLE and at the row count, so it is 0 when there
        // are no rows.
        int space = Math.max(1, (height - MARGIN - HEADER - FOOTER) / ROW);
        return Math.min(Math.min(MAX_VISIBLE, space), data.rows().size());
    }

    private int maxScroll() {
        // With 12 rows and 6 visible, the offset can run from 0 to 6.
        return Math.max(0, data.rows().size() - visible());
    }

    private int panelHeight() {
        // An empty list still reserves one row, for the "Nothing to trade" line: 44 + 24 + 30 =
        // 98.
        return HEADER + Math.max(1, visible()) * ROW + FOOTER;
    }

    @Override
    protected void init() {
        // Clamped before layout, since maxScroll depends on the current height and row count.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        left = (width - WIDTH) / 2;
        top = (height - panelHeight()) / 2;
        buttons.clear();

        int y = top + HEADER;
        for (int i = scroll; i < scroll + visible() && i < data.rows().size(); i++) {
            TradePayload.Row row = data.rows().get(i);
            // Sold out wins over every other label; otherwise orders read "Deliver", rows without
            // a result item read "Sell" and the rest read "Buy".
            String label = row.left() == 0 ? "Sold out" : row.kind() == TradePayload.ORDER
                    ? "Deliver" : (row.result().isEmpty() ? "Sell" : "Buy");
            // The click sends the row's own index rather than its list position, and it reads
            // shift at click time, which the tooltip describes as repeating the trade as often as
            // possible.
            Button button = Button.builder(Component.literal(label),
                            b -> Net.sendToServer(new TradeActionPayload(data.entityId(), row.index(), row.kind(), Screen.hasShiftDown())))
                    .bounds(left + WIDTH - MARGIN - BUTTON, y + 2, BUTTON, 20).build();
            // The button is disabled when the player lacks the price or the stock is zero.
            button.active = row.affordable() && row.left() != 0;
            addRenderableWidget(button);
            buttons.add(button);
            y += ROW;
        }

        // Close sits 25 px above the panel bottom, centred.
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(left + WIDTH / 2 - 30, top + panelHeight() - 25, 60, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, Component.literal(data.title()).withStyle(s -> s.withColor(data.color()).withBold(true)),
                left + MARGIN, top + 7, 0xFFFFFF);
        graphics.drawString(font, Component.literal(data.subtitle()).withStyle(ChatFormatting.GRAY), left + MARGIN, top + 19, 0xAAAAAA);
        if (!data.note().isEmpty()) {
            graphics.drawString(font, Component.literal(data.note()).withStyle(ChatFormatting.GREEN), left + MARGIN, top + 30, 0x55FF55);
        }
        // The player's coins sit right-aligned in the header; the tooltip hit box covers their
        // width, from 5 to 17 px below the top.
        int coinWidth = CoinIcons.width(font, data.marks(), 9);
        CoinIcons.draw(graphics, font, data.marks(), left + WIDTH - MARGIN - coinWidth, top + 7, 9, true);
        int coinEdge = left + WIDTH - MARGIN - coinWidth;
        if (mouseX >= coinEdge && mouseX < left + WIDTH - MARGIN && mouseY >= top + 5 && mouseY < top + 18) {
            graphics.renderTooltip(font, Component.literal("Your coins: " + Coins.format(data.marks())), mouseX, mouseY);
        }

        if (data.rows().isEmpty()) {
            graphics.drawString(font, Component.literal("Nothing to trade right now.").withStyle(ChatFormatting.GRAY),
                    left + MARGIN, top + HEADER + 8, 0xAAAAAA);
            return;
        }

        ItemStack hoverStack = ItemStack.EMPTY;
        Component hoverText = null;
        int y = top + HEADER;
        for (int i = scroll; i < scroll + visible() && i < data.rows().size(); i++) {
            TradePayload.Row row = data.rows().get(i);
            int x = left + MARGIN;

            // The price: coins and/or items, read left to right as "costs".
            int iconY = y + (ROW - 16) / 2;
            // Costs run left to right, coins first and then up to two items, each advancing x.
            if (row.coins() > 0) {
                int cw = CoinIcons.draw(graphics, font, row.coins(), x, y + 8, 9, true);
                if (mouseX >= x && mouseX < x + cw && mouseY >= y + 4 && mouseY < y + 20) hoverText = Component.literal(Coins.format(row.coins())).withStyle(ChatFormatting.YELLOW);
                x += cw + 4;
            }
            for (ItemStack need : new ItemStack[] {row.itemA(), row.itemB()}) {
                if (need.isEmpty()) continue;
                // A "+" is drawn only when something is already to its left, e.g. coins then an
                // item, or two items, and never before the first cost.
                if (x > left + MARGIN) {
                    graphics.drawString(font, "+", x, y + (ROW - 8) / 2, 0xAAAAAA);
                    x += 8;
                }
                graphics.renderItem(need, x, iconY);
                // Counts above the max stack size are passed as explicit text.
                graphics.renderItemDecorations(font, need, x, iconY,
                        need.getCount() > need.getMaxStackSize() ? String.valueOf(need.getCount()) : null);
                if (mouseX >= x && mouseX < x + 16 && mouseY >= iconY && mouseY < iconY + 16) hoverStack = need;
                x += 20;
            }
            // The arrow is greyed out when the row is not affordable.
            graphics.drawString(font, "\u2192", left + ARROW_X, y + (ROW - 8) / 2, row.affordable() ? 0xFFFFFF : 0x777777);
            // A result item takes priority; a row without one shows the coins gained instead, and
            // with neither the result column stays empty.
            if (!row.result().isEmpty()) {
                graphics.renderItem(row.result(), left + RESULT_X, iconY);
                graphics.renderItemDecorations(font, row.result(), left + RESULT_X, iconY);
                if (mouseX >= left + RESULT_X && mouseX < left + RESULT_X + 16 && mouseY >= iconY && mouseY < iconY + 16) hoverStack = row.result();
            } else if (row.gain() > 0) {
                // A sell row pays coins instead of an item.
                int gw = CoinIcons.draw(graphics, font, row.gain(), left + RESULT_X, y + 8, 9, true);
                if (mouseX >= left + RESULT_X && mouseX < left + RESULT_X + gw && mouseY >= y + 4 && mouseY < y + 20) hoverText = Component.literal(Coins.format(row.gain())).withStyle(ChatFormatting.YELLOW);
            }

            // Orders always show "Order". Other rows show their stock only when it is positive, so
            // sold-out rows show no count here.
            if (row.kind() == TradePayload.ORDER) {
                graphics.drawString(font, Component.literal("Order").withStyle(ChatFormatting.AQUA), left + STOCK_X, y + (ROW - 8) / 2, 0x55FFFF);
            } else if (row.left() > 0) {
                // Remaining stock.
                graphics.drawString(font, Component.literal(row.left() + " left").withStyle(ChatFormatting.DARK_GRAY),
                        left + STOCK_X, y + (ROW - 8) / 2, 0x555555);
            }

            // Pairs the row with the button built for it in init; the size check covers a loop
            // that walks more rows than there are buttons.
            Button button = (i - scroll) < buttons.size() ? buttons.get(i - scroll) : null;
            // The button tooltip appears only when no coin or item tooltip is pending for this
            // frame.
            if (button != null && button.isHovered() && hoverText == null && hoverStack.isEmpty()) {
                List<Component> lines = new ArrayList<>();
                if (row.kind() == TradePayload.ORDER) {
                    lines.add(Component.literal(row.info()).withStyle(ChatFormatting.AQUA));
                    lines.add(Component.literal("Bring the goods, get the coins. A new order tomorrow.")
                            .withStyle(ChatFormatting.GRAY));
                } else if (row.left() == 0) {
                    lines.add(Component.literal("Sold out until tomorrow.").withStyle(ChatFormatting.RED));
                } else {
                    lines.add(Component.literal(row.affordable() ? "Click: once" : "You don't have everything for that.")
                            .withStyle(row.affordable() ? ChatFormatting.WHITE : ChatFormatting.RED));
                    lines.add(Component.literal("Shift + click: as often as you can").withStyle(ChatFormatting.GRAY));
                }
                graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            }
            y += ROW;
        }

        // Shown only when the rows overflow; with scroll 2, 6 visible rows and 12 rows in all, it
        // reads "3-8 of 12".
        if (maxScroll() > 0) {
            String more = (scroll + 1) + "-" + (scroll + visible()) + " of " + data.rows().size();
            graphics.drawString(font, Component.literal(more).withStyle(ChatFormatting.DARK_GRAY),
                    left + MARGIN, top + panelHeight() - 19, 0x555555);
        }

        // Drawn after all rows so the tooltip lies on top; an item tooltip wins over a coin
        // tooltip.
        if (!hoverStack.isEmpty()) graphics.renderTooltip(font, hoverStack, mouseX, mouseY);
        else if (hoverText != null) graphics.renderTooltip(font, hoverText, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return scrollBy(scrollY);
    }

    private boolean scrollBy(double amount) {
        // Moves one step per wheel event, whatever its size. Scrolling up (a positive amount)
        // moves toward the first row, and the result is clamped to 0..maxScroll.
        int next = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(amount)));
        if (next != scroll) {
            scroll = next;
            // Rebuilds only on a real change, so the buttons move with the rows.
            rebuildWidgets();
        }
        // Always reports the event as handled, even at either end of the list.
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        int height = panelHeight();
        graphics.fill(left - 2, top - 2, left + WIDTH + 2, top + height + 2, 0xFF8A6A2B);
        graphics.fill(left, top, left + WIDTH, top + height, 0xF0201810);
        // Table rows: banded, with orders (coins in, goods out) on their own tint so they read
        // as different business, and empty stock tinted red.
        int y = top + HEADER;
        for (int i = scroll; i < scroll + visible() && i < data.rows().size(); i++) {
            TradePayload.Row row = data.rows().get(i);
            // Order rows are tinted blue, sold-out rows red and all other rows gold.
            int tint = row.kind() == TradePayload.ORDER ? 0x3080D0FF : (row.left() == 0 ? 0x20FF4040 : 0x30FFD080);
            graphics.fill(left + 4, y + 1, left + WIDTH - 4, y + ROW - 1, tint);
            y += ROW;
        }
    }

    @Override
    public void removed() {
        // Tells the server that the window for this trader entity closed, on each removal of the
        // screen.
        Net.sendToServer(new TradeClosePayload(data.entityId()));
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
