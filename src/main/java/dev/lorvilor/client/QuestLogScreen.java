/*
 * Draws a centred journal panel that lists the quest entries held in QuestsClientData. Each entry
 * gets a fixed-height row with its icon, title, status text, a location line with distance and
 * compass direction, its reward and a two-click abandon button. init builds the buttons from the
 * payload it stores in shown. tick compares the live payload with shown by reference, rebuilds
 * when it changes, and drops expired abandon confirmations. The confirm map survives rebuilds, so
 * a first click turns a button into "Sure?" for three seconds and a second click within that time
 * sends the abandon action to the server.
 */
package dev.lorvilor.client;

import dev.lorvilor.coins.Coins;
import dev.lorvilor.network.QuestActionPayload;
import dev.lorvilor.network.QuestsClientData;
import dev.lorvilor.network.QuestsPayload;
import dev.lorvilor.platform.Net;
import dev.lorvilor.quest.LordQuests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

/**
 * The quest journal. It only renders the payload the server last sent; {@link #tick} rebuilds
 * against the live payload so an accepted / finished / abandoned quest shows up without closing
 * and reopening.
 */
public class QuestLogScreen extends Screen {
    /**
     * Panel geometry in pixels. Total height is HEADER + rows * ROW + FOOTER, so two quests give
     * 24 + 92 + 28 = 144, and an empty log still reserves one row, giving 100.
     */
    private static final int WIDTH = 300;
    private static final int HEADER = 24;
    private static final int ROW = 46;
    private static final int FOOTER = 28;
    private static final int ABANDON_WIDTH = 56;
    private static final long CONFIRM_MS = 3000; // "Sure?" window

    private final Screen parent;
    /**
     * The payload the current buttons were built from; tick compares it by reference with the live
     * one to notice that a new payload arrived.
     */
    private QuestsPayload shown;
    /**
     * Top-left corner of the panel, recomputed in init and read by render and renderBackground.
     */
    private int left;
    private int top;
    /** Entries currently awaiting an abandon confirmation, key -> expiry time. */
    private final Map<String, Long> confirm = new HashMap<>();
    /**
     * Abandon buttons in row order, kept so render can show their tooltip once no row tooltip was
     * drawn.
     */
    private final List<Button> abandonButtons = new ArrayList<>();

    public QuestLogScreen(Screen parent) {
        super(Component.literal("Quests"));
        this.parent = parent;
    }

    /**
     * Reads the live client copy on each call, so a missing payload yields an empty list instead
     * of null.
     */
    private List<QuestsPayload.Entry> entries() {
        QuestsPayload data = QuestsClientData.get();
        return data == null ? List.of() : data.entries();
    }

    private int rows() {
        return Math.max(1, entries().size()); // an empty row is drawn instead of nothing at all
    }

    private int panelHeight() {
        return HEADER + rows() * ROW + FOOTER;
    }

    @Override
    protected void init() {
        shown = QuestsClientData.get();
        left = (width - WIDTH) / 2;
        // Centres vertically using the live entry count.
        top = (height - panelHeight()) / 2;
        abandonButtons.clear();

        int y = top + HEADER;
        long now = System.currentTimeMillis();
        for (QuestsPayload.Entry entry : entries()) {
            // An entry is in confirm mode only while its stored expiry is still ahead of now, so a
            // stale entry left in the map shows a plain "Abandon".
            boolean sure = confirm.getOrDefault(entry.key(), 0L) > now;
            // The button sits in the right column, 8 px from the panel edge, and spans 22 to 40 px
            // below the row top, inside the 46 px row.
            Button button = Button.builder(
                            Component.literal(sure ? "Sure?" : "Abandon").withStyle(sure ? ChatFormatting.RED : ChatFormatting.WHITE),
                            b -> abandon(entry))
                    .bounds(left + WIDTH - 8 - ABANDON_WIDTH, y + ROW - 24, ABANDON_WIDTH, 18)
                    .build();
            addRenderableWidget(button);
            abandonButtons.add(button);
            y += ROW;
        }
        // Close is centred in the footer, 24 px above the panel bottom.
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(left + WIDTH / 2 - 30, top + panelHeight() - 24, 60, 20).build());
    }

    private void abandon(QuestsPayload.Entry entry) {
        long now = System.currentTimeMillis();
        // Second click within the window clears the pending state and sends the abandon action for
        // this entry's key; the list itself changes only when a new payload reaches
        // QuestsClientData.
        if (confirm.getOrDefault(entry.key(), 0L) > now) {
            confirm.remove(entry.key());
            Net.sendToServer(new QuestActionPayload(-1, LordQuests.ABANDON, entry.key()));
        } else {
            // First click, or a click after the window lapsed, arms the confirmation for
            // CONFIRM_MS from now.
            confirm.put(entry.key(), now + CONFIRM_MS);
        }
        // Rebuilding here switches the label between "Abandon" and "Sure?" at once instead of on
        // the next tick.
        rebuildWidgets();
    }

    @Override
    public void tick() {
        super.tick();
        // Reference comparison, so any newly stored payload triggers a rebuild, which also resets
        // shown through init. Returning skips the expiry pass because the rebuild already read
        // confirm against the current time.
        if (QuestsClientData.get() != shown) {
            rebuildWidgets();
            return;
        }
        long now = System.currentTimeMillis();
        // Expired confirmations are dropped, and the screen rebuilds only if one was removed,
        // turning "Sure?" back into "Abandon" about three seconds after the first click.
        if (confirm.values().removeIf(expiry -> expiry <= now)) rebuildWidgets();
    }

    @Override
    public void onClose() {
        // Opened from the inventory: go back to a fresh inventory screen; otherwise to the parent.
        Minecraft minecraft = Minecraft.getInstance();
        // A fresh InventoryScreen needs a player; without one, the stored parent is shown as it
        // is.
        if (parent instanceof InventoryScreen && minecraft.player != null) {
            minecraft.setScreen(new InventoryScreen(minecraft.player));
        } else {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        QuestsPayload data = QuestsClientData.get();
        // Without a payload the shown limit falls back to 3. The counter turns red once the entry
        // count reaches the limit, e.g. "3/3".
        int max = data == null ? 3 : data.max();
        List<QuestsPayload.Entry> entries = entries();

        graphics.drawString(font, Component.literal("Quests").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                left + 8, top + 8, 0xFFAA00);
        String count = entries.size() + "/" + max;
        graphics.drawString(font, count, left + WIDTH - 8 - font.width(count), top + 8,
                entries.size() >= max ? 0xFF5555 : 0xAAAAAA, false);

        int y = top + HEADER;
        // Empty log: a hint is drawn in the single reserved row and render stops, so no rows or
        // row tooltips appear.
        if (entries.isEmpty()) {
            graphics.drawString(font, Component.literal("No quests yet.").withStyle(ChatFormatting.GRAY),
                    left + 8, y + 8, 0xAAAAAA);
            graphics.drawString(font, Component.literal("The lords of settlements give you work (tab \"Quests\").")
                    .withStyle(ChatFormatting.DARK_GRAY), left + 8, y + 20, 0x777777);
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Without a player, distances are measured from 0, 0. Without a level the current
        // dimension is empty, which sameDimension matches only for entries with no dimension or an
        // empty one.
        double px = minecraft.player == null ? 0 : minecraft.player.getX();
        double pz = minecraft.player == null ? 0 : minecraft.player.getZ();
        String dimension = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();

        boolean tooltipShown = false;
        // Text starts 20 px right of the 16 px icon and is clipped to 202 px, ending before the
        // reward column at the right.
        int x = left + 8 + 20; // text starts after the quest icon
        int textWidth = 202; // leave room for the reward on the right
        for (QuestsPayload.Entry entry : entries) {
            graphics.renderItem(LordScreen.icon(entry.icon()), left + 8, y + 4);

            // READY titles are green, VOID dark grey and every other state white; the status line
            // below uses green, red and yellow for the same three cases.
            ChatFormatting titleColor = entry.state() == LordQuests.READY ? ChatFormatting.GREEN
                    : entry.state() == LordQuests.VOID ? ChatFormatting.DARK_GRAY : ChatFormatting.WHITE;
            graphics.drawString(font, Component.literal(clip(entry.title(), textWidth, ChatFormatting.BOLD)).withStyle(titleColor, ChatFormatting.BOLD),
                    x, y + 4, 0xFFFFFF);

            ChatFormatting textColor = entry.state() == LordQuests.READY ? ChatFormatting.GREEN
                    : entry.state() == LordQuests.VOID ? ChatFormatting.RED : ChatFormatting.YELLOW;
            graphics.drawString(font, Component.literal(clip(entry.text(), textWidth)).withStyle(textColor), x, y + 15, 0xFFFF55);

            // Location line: the camp if there is one, otherwise the lord's place.
            String where;
            // Integer.MIN_VALUE marks an absent coordinate. A camp target takes precedence;
            // without one, the lord's place is shown with "Hand in: " once the quest is READY and
            // "Lord of " otherwise. With neither, only the place name is printed.
            if (entry.targetX() != Integer.MIN_VALUE) {
                boolean here = sameDimension(entry.targetDim(), dimension);
                where = "Camp " + entry.targetX() + ", " + entry.targetZ()
                        + " (" + (here ? direction(px, pz, entry.targetX(), entry.targetZ()) : "other dimension") + ")";
            } else if (entry.placeX() != Integer.MIN_VALUE) {
                boolean here = sameDimension(entry.placeDim(), dimension);
                String dir = here ? direction(px, pz, entry.placeX(), entry.placeZ()) : "other dimension";
                String prefix = entry.state() == LordQuests.READY ? "Hand in: " : "Lord of ";
                where = prefix + entry.place() + " (" + dir + ")";
            } else {
                where = entry.place();
            }
            graphics.drawString(font, Component.literal(clip(where, textWidth)).withStyle(ChatFormatting.GRAY), x, y + 26, 0xAAAAAA);

            // Reward, right-aligned.
            int rewardRight = left + WIDTH - 8;
            if (entry.coins() > 0) {
                // The coin icons are measured first so they can be right-aligned against
                // rewardRight.
                int cw = CoinIcons.width(font, entry.coins(), 9);
                CoinIcons.draw(graphics, font, entry.coins(), rewardRight - cw, y + 4, 9, true);
            }
            if (entry.reputation() > 0) {
                String rep = "+" + entry.reputation() + " rep";
                graphics.drawString(font, rep, rewardRight - font.width(rep) - (entry.coins() > 0 ? 0 : 0), y + 14, 0x55FF55, true);
            }

            // The hover area covers the text part of the row and stops left of the abandon column,
            // so hovering the button shows the button's own tooltip instead.
            boolean hover = mouseX >= left + 8 && mouseX < left + WIDTH - 8 - ABANDON_WIDTH && mouseY >= y && mouseY < y + ROW - 2;
            // Only the first hovered row gets a tooltip per frame; tooltipShown also suppresses
            // the abandon tooltip below.
            if (!tooltipShown && hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(entry.title()).withStyle(ChatFormatting.GOLD));
                lines.add(Component.literal(entry.text()).withStyle(ChatFormatting.WHITE));
                if (entry.targetX() != Integer.MIN_VALUE) {
                    lines.add(Component.literal("Camp at X " + entry.targetX() + ", Z " + entry.targetZ()).withStyle(ChatFormatting.GRAY));
                }
                if (entry.placeX() != Integer.MIN_VALUE) {
                    lines.add(Component.literal("Hand in at the lord of " + entry.place() + " (X " + entry.placeX() + ", Z " + entry.placeZ() + ")")
                            .withStyle(ChatFormatting.GRAY));
                }
                // Reward parts are joined with a comma, e.g. coins and 5 reputation give "Reward:
                // <coins>, +5 reputation". With neither, no reward line is added.
                List<String> rewards = new ArrayList<>();
                if (entry.coins() > 0) rewards.add(Coins.format(entry.coins()));
                if (entry.reputation() > 0) rewards.add("+" + entry.reputation() + " reputation");
                if (!rewards.isEmpty()) {
                    lines.add(Component.literal("Reward: " + String.join(", ", rewards)).withStyle(ChatFormatting.YELLOW));
                }
                graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
                tooltipShown = true;
            }
            y += ROW;
        }

        // The button tooltip comes last, and only when no row tooltip was drawn in this frame.
        for (Button button : abandonButtons) {
            if (!tooltipShown && button.isHovered()) {
                graphics.renderTooltip(font, Component.literal("Give up this quest (click twice). You can't take it again this week.")
                        .withStyle(ChatFormatting.GRAY), mouseX, mouseY);
                tooltipShown = true;
            }
        }
    }

    /**
     * Quest entries come with dimension ids; a missing id counts as the current dimension.
     */
    private static boolean sameDimension(String target, String current) {
        // An absent or empty target id counts as a match, so such entries always get a distance
        // rather than "other dimension".
        return target == null || target.isEmpty() || target.equals(current);
    }

    /** "<dist> blocks <dir>" relative to the player, or "here" when close. */
    static String direction(double ox, double oz, int tx, int tz) {
        // Aims at the block centre. For example, a player at 0, 0 and a target at 100, 0 give dx
        // 100.5 and dz 0.5, a distance rounded to 101 and an angle near 0°, so the result is "101
        // blocks E".
        double dx = (tx + 0.5) - ox;
        double dz = (tz + 0.5) - oz;
        int distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        // Anything closer than 16 blocks is reported as "here", with no direction.
        if (distance < 16) return "here";
        String[] points = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};
        double angle = Math.toDegrees(Math.atan2(dz, dx)); // 0 = east, 90 = south
        // Rounds the angle to the nearest 45° sector and wraps negative values. A target at 0,
        // -100 seen from 0, 0 gives about -89.7°; -1.99 rounds to -2, and floorMod 8 gives 6, so
        // the result is "N".
        int index = (int) Math.floorMod(Math.round(angle / 45.0), 8L);
        return distance + " blocks " + points[index];
    }

    /** Clip to the available width so long lines stay on one line, measured in the style they are drawn in. */
    private String clip(String text, int maxWidth, ChatFormatting... style) {
        // Text that already fits is returned untouched, with no ellipsis.
        if (font.width(Component.literal(text).withStyle(style)) <= maxWidth) return text;
        String cut = text;
        while (!cut.isEmpty() && font.width(Component.literal(cut + "...").withStyle(style)) > maxWidth) cut = cut.substring(0, cut.length() - 1);
        return cut + "...";
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        int height = panelHeight();
        // A border fill 2 px outside the panel, then the dark body, then a 1 px rule under the
        // header.
        graphics.fill(left - 2, top - 2, left + WIDTH + 2, top + height + 2, 0xFF8A6A2B);
        graphics.fill(left, top, left + WIDTH, top + height, 0xF0201810);
        graphics.fill(left + 4, top + HEADER - 3, left + WIDTH - 4, top + HEADER - 2, 0xFF8A6A2B);

        // A faint state stripe behind each row: green for won, red for lost, gold for active.
        int y = top + HEADER;
        // The stripes use the live entries like render does, so they line up with the rows drawn
        // there.
        for (QuestsPayload.Entry entry : entries()) {
            int color = entry.state() == LordQuests.READY ? 0x4040FF40
                    : entry.state() == LordQuests.VOID ? 0x30FF4040 : 0x30FFE060;
            graphics.fill(left + 4, y + 1, left + WIDTH - 4, y + ROW - 2, color);
            y += ROW;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
