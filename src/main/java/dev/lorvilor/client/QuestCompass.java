package dev.lorvilor.client;

import dev.lorvilor.network.QuestsClientData;
import dev.lorvilor.network.QuestsPayload;
import dev.lorvilor.quest.LordQuests;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/** The quest compass: a heading strip above the hotbar with quest objectives as
 * labelled pins, and an arrow-ended tag at the strip's end when an objective is
 * out of view. All positions come from the local QuestsClientData snapshot:
 * quests with a target point at it, others at their hand-in place once ready. */
public final class QuestCompass {
    private static final int HEIGHT = 14;
    private static final int LINE = 10;
    /**
     * Half the strip covers 90 degrees, so the full width spans 180.
     */
    private static final float HALF_FOV = 90.0F;
    /**
     * Within 8 blocks a pin sits at the center and reads "here".
     */
    private static final double HERE = 8.0D;

    private static final int BACKGROUND = 0x201810;
    private static final int GOLD = 0x8A6A2B;
    private static final int POINTER = 0xFFE8C060;
    private static final int CAMP = 0xFFB52A2A;
    private static final int HAND_IN = 0xFF2E8B3A;
    /**
     * Indexed by deg/45 with yaw 0 facing south, so 90 is W, 180 N and 270 E.
     */
    private static final String[] NAMES = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    private QuestCompass() {}

    /** The vanilla HUD rows that may have to move up to clear the strip. */
    public enum Part {
        ITEM_NAME,
        ACTION_BAR
    }

    /** A waypoint on the strip. */
    private record Marker(int x, int z, int color) {}

    /** The strip's top edge and how far the item name and action bar rows move up
     * to clear it. */
    private record Layout(int top, int itemShift, int actionShift) {}

    public static void render(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Must run before mc.level or player is used, since it checks them for null.
        if (!visible(mc)) return;
        List<Marker> markers = markers(mc.level.dimension().location().toString());
        Font font = mc.font;
        int width = ClientConfig.COMPASS_WIDTH.get();
        int half = width / 2;
        int cx = g.guiWidth() / 2 + ClientConfig.COMPASS_OFFSET_X.get();
        int top = layout(mc, g.guiHeight()).top();

        // The strip: a dark rail with a gold bottom line and fading ends;
        // 180 degrees span the width
        float yaw = mc.gameRenderer.getMainCamera().getYRot();
        // Width 200 gives half 100, so about 1.11 px per degree.
        float pxPerDeg = half / HALF_FOV;
        for (int px = -half; px < half; px += 2) {
            // The rail is built in 2 px columns. Alpha follows the column center's distance from
            // the middle.
            float fade = fade(Math.abs(px + 1) / (float) half);
            int alpha = (int) (160.0F * fade);
            if (alpha < 4) continue;
            g.fill(cx + px, top, cx + px + 2, top + HEIGHT - 1, (alpha << 24) | BACKGROUND);
            g.fill(cx + px, top + HEIGHT - 1, cx + px + 2, top + HEIGHT, ((int) (208.0F * fade) << 24) | GOLD);
        }
        // Degree ticks and cardinals, fading before the rail's ends
        for (int deg = 0; deg < 360; deg += 15) {
            // In -180..180, and only ticks within 90 degrees of the heading are drawn.
            float rel = Mth.wrapDegrees(deg - yaw);
            if (Math.abs(rel) > HALF_FOV) continue;
            int x = cx + Math.round(rel * pxPerDeg);
            float fade = fade(Math.abs(rel) / HALF_FOV);
            if (deg % 45 == 0) {
                String name = NAMES[deg / 45];
                int alpha = (int) (255.0F * fade);
                // Font rendering treats an alpha below 4 as opaque, so faint labels are skipped
                // rather than drawn solid.
                if (alpha < 8) continue;
                // N in gold, other cardinals white with shadow, diagonals grey.
                int color = "N".equals(name) ? 0xFFD966 : (name.length() == 1 ? 0xFFFFFF : 0xA8A8A8);
                g.drawString(font, name, x - font.width(name) / 2 + 1, top + 3, (alpha << 24) | color, name.length() == 1);
            } else {
                int alpha = (int) (192.0F * fade);
                if (alpha < 4) continue;
                g.fill(x, top + HEIGHT - 4, x + 1, top + HEIGHT - 1, (alpha << 24) | 0xBBBBBB);
            }
        }

        // Far markers first so near pins draw over them
        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, 5.0F);
        double px = player.getX();
        double pz = player.getZ();
        markers.sort(Comparator.comparingDouble((Marker m) -> distanceSqr(m, px, pz)).reversed());
        for (Marker marker : markers) {
            // Plus 0.5 aims at the block's center.
            double dx = marker.x() + 0.5D - px;
            double dz = marker.z() + 0.5D - pz;
            double distance = Math.sqrt(dx * dx + dz * dz);
            String text = distance(distance);
            // Close by, the bearing swings wildly; keep the pin at the center
            float rel = distance < HERE ? 0.0F : Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - yaw);
            int dx2d = Math.round(rel * pxPerDeg);
            int tagWidth = font.width(text) + 5;
            boolean edge = false;
            // Keeps the whole tag inside the rail.
            int maxDx = half - tagWidth / 2 - 1;
            if (Math.abs(dx2d) > maxDx) {
                // Out of view: an arrow-ended tag pinned to the rail's end,
                // still showing the distance.
                edge = true;
                text = rel < 0 ? "< " + text : text + " >";
                // Re-measured after adding the arrow so the clamp uses the wider tag.
                tagWidth = font.width(text) + 5;
                dx2d = (rel < 0 ? -1 : 1) * (half - tagWidth / 2 - 1);
            }
            int tagX = cx + dx2d;
            int left = tagX - tagWidth / 2;
            int right = left + tagWidth;
            // The pin: a dark outline, a colored tag and, unless clamped, a small stem below
            g.fill(left - 1, top + 1, right + 1, top + HEIGHT - 2, 0xC0000000);
            g.fill(left, top + 2, right, top + HEIGHT - 3, marker.color());
            g.drawString(font, text, left + 3, top + 3, 0xFFFFFF, false);
            if (!edge) {
                g.fill(tagX - 1, top + HEIGHT - 3, tagX + 2, top + HEIGHT - 2, marker.color());
                g.fill(tagX, top + HEIGHT - 2, tagX + 1, top + HEIGHT - 1, marker.color());
            }
        }

        // The aim notch at the strip's center
        g.pose().translate(0.0F, 0.0F, 5.0F);
        g.fill(cx - 2, top, cx + 3, top + 1, POINTER);
        g.fill(cx - 1, top + 1, cx + 2, top + 2, POINTER);
        g.fill(cx, top + 2, cx + 1, top + 3, POINTER);
        g.pose().popPose();
    }

    /** How far the given row must move up to clear the strip; 0 while it is hidden. */
    public static int shift(Part part, int h) {
        Minecraft mc = Minecraft.getInstance();
        if (!visible(mc)) return 0;
        Layout layout = layout(mc, h);
        return part == Part.ITEM_NAME ? layout.itemShift() : layout.actionShift();
    }

    private static boolean visible(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.gameMode == null
                || mc.options.hideGui || !ClientConfig.SPEC.isLoaded()) return false;
        ClientConfig.Compass mode = ClientConfig.COMPASS_DISPLAY.get();
        if (mode == ClientConfig.Compass.OFF) return false;
        // In the remaining mode, the strip shows only while a marker exists in this dimension.
        return mode == ClientConfig.Compass.ALWAYS
                || !markers(mc.level.dimension().location().toString()).isEmpty();
    }

    /** Places the strip just above the status bars, or above the bare hotbar when
     * the player can't be hurt, then lifts the item name and action bar rows if
     * they would overlap the strip or each other. */
    private static Layout layout(Minecraft mc, int h) {
        boolean survival = mc.gameMode != null && mc.gameMode.canHurtPlayer();
        int stack = Math.max(mc.gui.leftHeight, mc.gui.rightHeight);
        // With h=240 and a 49 px status stack, the hotbar line is 200 and the strip top 186 before
        // the offset.
        int hotbar = survival ? h - stack + 9 : h - 24;
        int top = hotbar - HEIGHT + ClientConfig.COMPASS_OFFSET_Y.get();
        int compassBottom = top + HEIGHT;
        // Where the held item's name would be drawn
        int itemTop = h - Math.max(stack, 59) + (survival ? 0 : HEIGHT);
        int itemShift = 0;
        if (overlaps(itemTop, itemTop + LINE, top, compassBottom)) {
            // Lifts the row so its bottom sits 1 px above the strip. With itemTop 181 and top 186
            // the shift is 181-175 = 6.
            itemShift = itemTop - (top - LINE - 1);
        }
        itemTop -= itemShift;
        // Where the action bar would be drawn; it must not overlap the lifted item row either
        int actionNat = h - 72;
        int actionTop = actionNat;
        if (overlaps(actionTop, actionTop + LINE, top, compassBottom)) {
            actionTop = top - LINE - 1;
        }
        // Only checked when the item row moved, since unmoved rows keep vanilla spacing.
        if (itemShift > 0 && overlaps(actionTop, actionTop + LINE, itemTop, itemTop + LINE)) {
            actionTop = itemTop - LINE - 1;
        }
        // Both shifts are upward distances. The overlap cases only ever move rows up.
        return new Layout(top, Math.max(0, itemShift), Math.max(0, actionNat - actionTop));
    }

    private static boolean overlaps(int aTop, int aBot, int bTop, int bBot) {
        return aTop < bBot && bTop < aBot;
    }

    private static List<QuestCompass.Marker> markers(String dimension) {
        List<QuestCompass.Marker> list = new ArrayList<>();
        QuestsPayload data = QuestsClientData.get();
        if (data == null || !data.enabled()) return list;
        for (QuestsPayload.Entry e : data.entries()) {
            // State 3 entries never get a marker.
            if (e.state() == LordQuests.VOID) continue;
            QuestCompass.Marker marker = null;
            // Integer.MIN_VALUE marks "no target" and "no place".
            if (e.targetX() != Integer.MIN_VALUE) { // quest with a target, such as a camp
                if (sameDimension(e.targetDim(), dimension)) {
                    marker = new QuestCompass.Marker(e.targetX(), e.targetZ(), CAMP);
                }
            } else if (e.state() == LordQuests.READY && e.placeX() != Integer.MIN_VALUE && sameDimension(e.placeDim(), dimension)) {
                marker = new QuestCompass.Marker(e.placeX(), e.placeZ(), HAND_IN); // ready to hand in
            }
            // Markers at the same block with the same color are drawn once.
            if (marker != null && !list.contains(marker)) list.add(marker);
        }
        return list;
    }

    private static boolean sameDimension(String dim, String current) {
        // A missing or empty dimension matches every dimension.
        return dim == null || dim.isEmpty() || dim.equals(current);
    }

    private static double distanceSqr(QuestCompass.Marker m, double x, double z) {
        double dx = m.x() + 0.5D - x;
        double dz = m.z() + 0.5D - z;
        return dx * dx + dz * dz;
    }

    private static String distance(double meters) {
        if (meters < HERE) return "here";
        // 999.6 rounds to "1000m". From 1000 on, one decimal in km with a dot in every locale,
        // e.g. "1.5km".
        if (meters < 1000.0D) return Math.round(meters) + "m";
        return String.format(Locale.ROOT, "%.1fkm", meters / 1000.0D);
    }

    private static float fade(float t) {
        // Full strength up to 60% of the way out, then linear to 0 at the end: t=0.8 gives 0.5.
        if (t <= 0.6F) return 1.0F;
        return Mth.clamp(1.0F - (t - 0.6F) / 0.4F, 0.0F, 1.0F);
    }
}
