package dev.lorvilor.client;

import dev.lorvilor.coins.Coins;
import dev.lorvilor.platform.Ids;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the coin icons of the four currencies for the client UIs. The regular textures are
 * 32x32, the <code>_small</code> ones 16x16.
 */
public final class CoinIcons {
    /**
     * Index i picks the name, texture and color at once, so the order must match the order of
     * Coins.split.
     */
    private static final String[] NAMES = {"ancient_relic", "elder_sigil", "sovereign", "mark"};
    private static final ResourceLocation[] SMALL = new ResourceLocation[NAMES.length];
    private static final ResourceLocation[] LARGE = new ResourceLocation[NAMES.length];
    /** Number color per coin. */
    private static final int[] COLORS = {0x55CCFF, 0xC8D0E0, 0xFFC94A, 0xC8B49A};

    static {
        for (int i = 0; i < NAMES.length; i++) {
            SMALL[i] = Ids.of("lorvilor", "textures/gui/coins/" + NAMES[i] + "_small.png");
            LARGE[i] = Ids.of("lorvilor", "textures/gui/coins/" + NAMES[i] + ".png");
        }
    }

    private CoinIcons() {}

    /**
     * Draws a coin icon scaled to <code>size</code> pixels: from the large texture above 12
     * pixels, from the <code>_small</code> one otherwise.
     */
    public static void icon(GuiGraphics gfx, int coin, int x, int y, int size) {
        // Above 12 pixels the 32x32 texture is scaled down, otherwise the 16x16 one is used.
        boolean big = size > 12;
        int tex = big ? 32 : 16;
        // The whole tex by tex image is drawn stretched to size by size. A coin outside 0 to 3 is
        // out of range of the arrays.
        gfx.blit(big ? LARGE[coin] : SMALL[coin], x, y, size, size,
                0.0F, 0.0F, tex, tex, tex, tex);
    }

    /**
     * Draws "count icon" pairs: each coin type whose count is positive (the last type shows
     * when nothing else did, like a balance of 0). Returns the drawn width.
     */
    public static int draw(
            GuiGraphics gfx, Font font, long marks, int x, int y, int size,
            boolean shadow) {
        long[] amounts = Coins.split(marks);
        int startX = x;
        boolean shown = false;
        for (int i = 0; i < amounts.length; i++) {
            // A balance of 0 still shows one pair, as 0 of the last coin type.
            if (amounts[i] > 0 || (i == amounts.length - 1 && !shown)) {
                shown = true;
                String number = String.valueOf(amounts[i]);
                // Font glyphs are 8 pixels tall: at size 16 the text is drawn 4 pixels lower than
                // the icon.
                int textY = y + (size - 8) / 2; // text beside it sits centered on the icon
                gfx.drawString(font, number, x, textY, COLORS[i], shadow);
                x += font.width(number) + 1;
                icon(gfx, i, x, y, size);
                x += size + 4;
            }
        }
        // The 4 pixel gap after the last pair is not counted. For one pair with a 6 pixel wide
        // number at size 16: 6+1+16+4-4 = 23.
        return x - startX - 4;
    }

    /** Width that {@link #draw} would use for the given icon size. */
    public static int width(Font font, long marks, int size) {
        // Must repeat draw's rules and spacing, or layouts based on this width will be off.
        long[] amounts = Coins.split(marks);
        int total = 0;
        boolean shown = false;
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0 || (i == amounts.length - 1 && !shown)) {
                shown = true;
                total += font.width(String.valueOf(amounts[i])) + 1 + size + 4;
            }
        }
        return total - 4;
    }
}
