package dev.lorvilor.client;

import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.network.FixerPayPayload;
import dev.lorvilor.network.FixerPayload;
import dev.lorvilor.platform.Net;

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

/// "Pay the fixer": your standing with each listed faction, and one button per faction to buy
/// it back by handing over items. Filled from a [FixerPayload].
///
/// Every price shows the item's icon plus how many the player holds, and the standing is
/// colored by its reputation tier.
public class FixerScreen extends Screen {
    private static final int WIDTH = 270;
    private static final int ROW_HEIGHT = 30;
    private static final int HEADER = 36;
    private static final int FOOTER = 30;
    private static final int BUTTON_WIDTH = 64;
    private static final int MARGIN = 8;

    private FixerPayload data;
    private int ticksLeft;
    private int left;
    private int top;
    /// First row shown; the panel shows as many rows as fit on the screen.
    private int scroll;

    public FixerScreen(FixerPayload data) {
        super(Component.literal("Fixer"));
        this.data = data;
        // The server sends seconds; tick() counts down at 20 per second. For example, 30 s becomes
        // 600 ticks.
        this.ticksLeft = data.secondsLeft() * 20;
    }

    public int entityId() {
        return data.entityId();
    }

    /// Fresh rows from the server: put the offer timer back. Stays scrolled to the same place
    /// so the list does not jump out from under the button.
    public void update(FixerPayload payload) {
        this.data = payload;
        this.ticksLeft = payload.secondsLeft() * 20;
        // The new payload may have fewer rows. rebuildWidgets() reruns init(), which clamps the old
        // scroll into range and builds buttons that match the new rows.
        rebuildWidgets();
    }

    /// Rows that fit on this screen, counting the header and the Close button.
    private int visible() {
        int below = MARGIN + HEADER + FOOTER;
        // At least one row even on a very short screen, and never more rows than exist, so 0 when
        // the list is empty. With height 240: (240 - 74) / 30 = 5 rows.
        return Math.min(Math.max(1, (height - below) / ROW_HEIGHT), data.rows().size());
    }

    private int maxScroll() {
        return Math.max(0, data.rows().size() - visible());
    }

    /// The rows on screen: the current window into the full list.
    private List<FixerPayload.Row> shownRows() {
        // Clamped so subList never gets a start past the end of the list.
        int first = Math.min(scroll, data.rows().size());
        return data.rows().subList(first, Math.min(data.rows().size(), first + visible()));
    }

    private int panelHeight() {
        // Keeps one row of space even with no rows, for the "You're clean" line.
        return HEADER + Math.max(1, visible()) * ROW_HEIGHT + FOOTER;
    }

    @Override
    protected void init() {
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        left = (width - WIDTH) / 2;
        top = (height - panelHeight()) / 2;
        int rowTop = top + HEADER;
        for (FixerPayload.Row row : shownRows()) {
            // Each button keeps the row it was built for. Scrolling or an update rebuilds the
            // buttons, so a button always matches the row drawn beside it.
            Button button = Button.builder(Component.literal("Buy free"),
                            pressed -> Net.sendToServer(new FixerPayPayload(data.entityId(), row.faction())))
                    .bounds(left + WIDTH - BUTTON_WIDTH - MARGIN, rowTop + (ROW_HEIGHT - 20) / 2, BUTTON_WIDTH, 20)
                    .build();
            // Greyed out when the row is not affordable; the check itself comes in the payload.
            button.active = row.affordable();
            addRenderableWidget(button);
            rowTop += ROW_HEIGHT;
        }
        // Close button centered in the footer of the panel.
        addRenderableWidget(Button.builder(Component.literal("Close"), pressed -> onClose())
                .bounds(left + (WIDTH - 60) / 2, top + panelHeight() - 25, 60, 20)
                .build());
    }

    @Override
    public void tick() {
        super.tick();
        if (ticksLeft > 0) {
            ticksLeft--;
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dimmed without blurring.
        renderTransparentBackground(graphics);
        int ph = panelHeight();
        // The border color fills 2 px beyond the panel; the inner fill then covers all of it
        // except that 2 px rim.
        graphics.fill(left - 2, top - 2, left + WIDTH + 2, top + ph + 2, 0xFF8A6A2B);
        graphics.fill(left, top, left + WIDTH, top + ph, 0xF0201810);
        int rowTop = top + HEADER;
        for (int i = 0; i < shownRows().size(); i++) {
            graphics.fill(left + 4, rowTop + 1, left + WIDTH - 4, rowTop + ROW_HEIGHT - 1, 0x40FFFFFF);
            rowTop += ROW_HEIGHT;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, Component.literal("Fixer").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                left + MARGIN, top + 7, 0xFFFFFF);
        // Integer division rounds down, so 599 ticks shows as 29 s.
        String clock = ticksLeft / 20 + " s";
        graphics.drawString(font, clock, left + WIDTH - MARGIN - font.width(clock), top + 7, 0xAAAAAA);
        graphics.drawString(font,
                Component.literal("Buys your reputation back up to " + data.limit() + ".")
                        .withStyle(ChatFormatting.GRAY),
                left + MARGIN, top + 19, 0xAAAAAA);

        int rowTop = top + HEADER;
        if (data.rows().isEmpty()) {
            graphics.drawString(font, Component.literal("You're clean. Nobody's after you anymore.")
                    .withStyle(ChatFormatting.GREEN), left + MARGIN, rowTop + 10, 0x55FF55);
        }
        for (FixerPayload.Row row : shownRows()) {
            // Name, in the faction's own color.
            graphics.drawString(font,
                    Component.literal(row.name()).withStyle(s -> s.withColor(row.color())),
                    left + MARGIN, rowTop + 5, 0xFFFFFF);
            // Standing, colored for its rank.
            Reputation.Tier tier = Reputation.tier(row.value());
            graphics.drawString(font, Component.literal(row.value() + " ")
                            .withStyle(ChatFormatting.WHITE)
                            .append(Component.literal(tier.label).withStyle(tier.color)),
                    left + MARGIN, rowTop + 17, 0xFFFFFF);
            // Price: the item, its icon, and what the player can cover it with.
            int x = left + 104;
            for (FixerPayload.Price price : row.price()) {
                ResourceLocation id = ResourceLocation.tryParse(price.item());
                // An id that does not parse falls back to air.
                Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
                ItemStack stack = new ItemStack(item);
                graphics.renderItem(stack, x, rowTop + 7);
                String count = "x" + price.count();
                // Red when the player holds fewer than the price asks.
                graphics.drawString(font, count, x + 18, rowTop + 11, price.have() >= price.count()
                        ? 0xFFFFFF : 0xFF5555);
                // The hover area is the 16x16 icon only, not the count text.
                if (mouseX >= x && mouseX < x + 16 && mouseY >= rowTop + 7 && mouseY < rowTop + 23) {
                    graphics.renderTooltip(font, Component.literal(
                            stack.getHoverName().getString() + " (you have " + price.have() + ")"), mouseX, mouseY);
                }
                // Next price starts after the 16 px icon, a 2 px gap, the count text and a 4 px
                // gap (22 + text width).
                x += 22 + font.width(count);
            }
            rowTop += ROW_HEIGHT;
        }
        // How far through the list you are, when there is more than fits.
        if (maxScroll() > 0) {
            // For example, scroll 2, 5 visible and 12 rows gives "3-7 of 12".
            String where = (scroll + 1) + "-" + (scroll + visible()) + " of " + data.rows().size();
            graphics.drawString(font, Component.literal(where).withStyle(ChatFormatting.DARK_GRAY),
                    left + MARGIN, top + panelHeight() - 19, 0x555555);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return scrollBy(scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open.
        return false;
    }

    private boolean scrollBy(double amount) {
        // Each wheel event moves exactly one row, whatever its size. A positive amount (wheel up)
        // moves toward the first row. The event is always reported as handled.
        int next = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(amount)));
        if (next != scroll) {
            scroll = next;
            rebuildWidgets();
        }
        return true;
    }
}
