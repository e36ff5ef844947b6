/*
 * Draws the player's gear score, reputation and coin balance over the inventory screen after it
 * renders, and clears the client-side copies of those values on logout. onRender reads each cached
 * client value, draws the active readouts in one of two layouts chosen by client config, and keeps
 * a tooltip for the hovered readout; when more than one is hovered, the one checked last wins. The
 * tooltip builders turn the cached payloads into text lines, and locked with append lists the
 * event gates that group power has not reached yet. Both drawing passes push a pose moved forward
 * on z so the readouts and tooltip sit over the inventory.
 */
package dev.lorvilor.client;

import dev.lorvilor.coins.Coins;
import dev.lorvilor.compat.CastingState;
import dev.lorvilor.compat.EpicFightPassives;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.network.CoinsClientData;
import dev.lorvilor.network.GearScoreClientData;
import dev.lorvilor.network.GearScorePayload;
import dev.lorvilor.network.QuestsClientData;
import dev.lorvilor.network.ReputationClientData;
import dev.lorvilor.network.ReputationPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * "Gear Score" / group-power label drawn over the corner of the player
 * inventory. Reads values previously sent via {@link dev.lorvilor.network.GearScorePayload}.
 */
public final class GearScoreOverlay {

    /** GUI layer for the readout, so it draws above the inventory contents. */
    private static final float Z = 300f;

    private GearScoreOverlay() {}

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        // Only the player inventory gets the readout; the pattern binds screen for its GUI
        // position and size used below.
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;

        ClientConfig.Display display = ClientConfig.GEAR_SCORE_DISPLAY.get();
        // OFF stops before any data is read; every other value falls through, and only MODEL_BOX
        // takes the other layout.
        if (display == ClientConfig.Display.OFF) return;

        var data = GearScoreClientData.get();
        boolean scoreActive = data != null && data.active();
        var rep = ReputationClientData.get();
        boolean repActive = rep != null && !rep.entries().isEmpty();
        var coins = CoinsClientData.get();
        boolean coinsActive = coins != null && coins.enabled();
        // Each source may be null until its payload arrives, and reputation counts only with at
        // least one entry, so with nothing to show nothing is drawn.
        if (!scoreActive && !repActive && !coinsActive) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        GuiGraphics g = event.getGuiGraphics();
        // The configured offsets shift every readout, including the coins, by the same amount in
        // both layouts.
        int ox = ClientConfig.GEAR_SCORE_OFFSET_X.get();
        int oy = ClientConfig.GEAR_SCORE_OFFSET_Y.get();
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        int mx = event.getMouseX();
        int my = event.getMouseY();
        // Each hovered readout overwrites this in drawing order (coins, score, reputation); it is
        // drawn after the pop, and null means no tooltip.
        List<Component> tip = null;

        // Pushed here and popped after the readouts so the z translation covers only this block.
        g.pose().pushPose();
        g.pose().translate(0, 0, Z);

        // Coin balance with its icons, shown in both modes just above the
        // top-left corner of the inventory.
        if (coinsActive) {
            int cx = left + 2 + ox;
            int cy = top - 11 + oy;
            // The width returned by the icon drawing becomes the hover box width, with a height of
            // 9 for one text row.
            int w = CoinIcons.draw(g, font, coins.marks(), cx, cy, 9, true);
            if (inside(mx, my, cx, cy, w, 9)) tip = coinsTooltip(coins.marks());
        }

        if (display == ClientConfig.Display.MODEL_BOX) {
            // Small boxes inside the inventory next to the player model:
            // gear score first, reputation below.
            int y = top + 9 + oy;
            if (scoreActive) {
                // The total is rounded for the text and again for the colour, so 99.6 shows as 100
                // and is tinted yellow, not green.
                String num = String.valueOf(Math.round(data.total()));
                int w = font.width(num) + 4;
                // The box grows leftward with the number: a number 18 pixels wide gives w 22 and x
                // = left + 52 + ox.
                int x = left + 50 + 24 - w + ox; // right edge lines up with the entity box
                // Semi-transparent black background 11 pixels high, with the text inset by 2 on
                // each side.
                g.fill(x, y, x + w, y + 11, 0xB0000000);
                g.drawString(font, num, x + 2, y + 2, color(Math.round(data.total())), false);
                if (inside(mx, my, x, y, w, 11)) tip = tooltip(data);
                // The next box starts one pixel below this 11-pixel box.
                y += 12;
            }
            if (repActive) {
                String label = "Rep";
                int w = font.width(label) + 4;
                int x = left + 50 + 24 - w + ox;
                g.fill(x, y, x + w, y + 11, 0xB0000000);
                g.drawString(font, label, x + 2, y + 2, repLabelColor(rep), false);
                if (inside(mx, my, x, y, w, 11)) tip = reputationTooltip(rep);
            }
        } else {
            // Readouts stack UPWARD from just above the inventory top-right
            // corner: gear score (nearest the border), reputation on top.
            int y = top - 11 + oy;
            if (scoreActive) {
                String label = "Gear Score ";
                String num = String.valueOf(Math.round(data.total()));
                int w = font.width(label + num);
                // Right-aligned 2 pixels inside the inventory's right edge, so a longer number
                // pushes the label further left.
                int x = left + screen.getXSize() - w - 2 + ox;
                g.drawString(font, label, x, y, 0xE0E0E0, true);
                g.drawString(font, num, x + font.width(label), y, color(Math.round(data.total())), true);
                if (inside(mx, my, x, y, w, 9)) tip = tooltip(data);
                // Moves up one 10-pixel row so reputation sits above the score; without a score,
                // reputation takes the score's row.
                y -= 10;
            }
            if (repActive) {
                String label = "Reputation";
                int w = font.width(label);
                int x = left + screen.getXSize() - w - 2 + ox;
                g.drawString(font, label, x, y, repLabelColor(rep), true);
                if (inside(mx, my, x, y, w, 9)) tip = reputationTooltip(rep);
            }
        }
        g.pose().popPose();

        // The tooltip gets its own push and translation after the pop, so it is drawn at the same
        // z as the readouts.
        if (tip != null) {
            g.pose().pushPose();
            g.pose().translate(0, 0, Z);
            g.renderComponentTooltip(font, tip, mx, my);
            g.pose().popPose();
        }
    }

    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // The right and bottom edges are excluded, so boxes that touch never both match the same
        // point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Worst standing decides the colour: any hostile/hated faction turns it red. */
    private static int repLabelColor(ReputationPayload rep) {
        for (ReputationPayload.Entry e : rep.entries()) {
            // Counts any tier whose ordinal is at or before HOSTILE in the enum; the first such
            // entry ends the loop.
            if (Reputation.tier(e.value()).ordinal() <= Reputation.Tier.HOSTILE.ordinal()) {
                return 0xFF5555;
            }
        }
        // Orange when no entry reaches that tier.
        return 0xFFAA00;
    }

    private static List<Component> reputationTooltip(ReputationPayload rep) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Reputation").withStyle(ChatFormatting.GOLD));
        // The team line appears only when the payload names a team, and the name takes the team's
        // colour.
        if (!rep.team().isEmpty()) {
            lines.add(Component.literal("Shared with your team ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(rep.team())
                            .withStyle(s -> s.withColor(rep.teamColor()))));
        }
        for (ReputationPayload.Entry e : rep.entries()) {
            Reputation.Tier tier = Reputation.tier(e.value());
            // Sub-entries are indented by two spaces and not bold; each line shows the name, the
            // raw value and the tier label in the tier's colour.
            lines.add(Component.empty()
                    .append(Component.literal(e.sub() ? "  " + e.name() : e.name())
                            .withStyle(s -> s.withColor(e.color()).withBold(!e.sub())))
                    .append(Component.literal(": " + e.value() + " ").withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("(" + tier.label + ")").withStyle(tier.color)));
        }
        lines.add(Component.literal("Hostile or Hated: their event mobs always attack you")
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Friendly / Allied: cheaper caravans")
                .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static List<Component> coinsTooltip(long marks) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Coins: " + Coins.format(marks)).withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("1 Sovereign = 10 Marks, 1 Elder Sigil = 10 Sovereigns,")
            .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("1 Ancient Relic = 100 Elder Sigils").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Earned in events: enemies, waves, sieges, caravans, hunts")
            .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Exchange copper ingots at the lord of a settlement")
            .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** A server switch must not leave your gear score or reputation behind. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        GearScoreClientData.clear();
        ReputationClientData.clear();
        CoinsClientData.clear();
        QuestsClientData.clear();
        CastingState.clear();
        EpicFightPassives.clearClient();
    }

    private static List<Component> tooltip(GearScorePayload d) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Gear Score: " + Math.round(d.total())).withStyle(ChatFormatting.GOLD));
        // Locale.ROOT keeps digits and decimal points the same on every client locale, as in every
        // String.format call here.
        String branches = String.format(Locale.ROOT,
                "Armor %d  Melee %d  Ranged %d", Math.round(d.armor()), Math.round(d.melee()), Math.round(d.ranged()));
        // Magic is listed when IronSpells.INSTALLED is set, or when the payload still carries a
        // positive magic value.
        if (IronSpells.INSTALLED || d.magic() > 0f) {
            branches += String.format(Locale.ROOT, "  Magic %d", Math.round(d.magic()));
        }
        lines.add(Component.literal(branches).withStyle(ChatFormatting.GRAY));
        // The literal "none" marks no ranged weapon; otherwise the weapon is named, with a red
        // note when it is not loaded.
        if (!"none".equals(d.bestWeapon())) {
            MutableComponent best = Component.literal("Best ranged: " + d.bestWeapon()).withStyle(ChatFormatting.GRAY);
            if (!d.bestLoaded()) {
                best.append(Component.literal(" (no ammo: counts half)").withStyle(ChatFormatting.RED));
            }
            lines.add(best);
        }
        // Shown only when power exceeds the own total by more than half a point, so 120.3 against
        // 120.0 adds no line.
        if (d.power() > d.total() + 0.5f) {
            lines.add(Component.literal("Group score: " + Math.round(d.power()) + " (players near you)")
                    .withStyle(ChatFormatting.YELLOW));
        }
        lines.add(Component.literal("Faction Wars enemies:").withStyle(ChatFormatting.WHITE)
                .append(Component.literal(d.styles().isEmpty() ? "" : " (" + d.styles() + ")")
                        .withStyle(ChatFormatting.DARK_GRAY)));
        // A negative gun share means guns are not in play, so only the size factor is shown.
        String guns = d.guns() < 0f
                ? String.format(Locale.ROOT, " Mobs x%.2f", d.size())
                : String.format(Locale.ROOT, " Mobs x%.2f, armed with guns %d%%",
                        d.size(), Math.round(d.guns() * 100));
        // With size 1 and a share of 0.25 this reads " Mobs x1.00, armed with guns 25%".
        lines.add(Component.literal(guns).withStyle(ChatFormatting.GRAY));
        if (!d.gear().isEmpty()) {
            lines.add(Component.literal(" Gear: " + d.gear()).withStyle(ChatFormatting.GRAY));
        }
        lines.add(Component.literal(String.format(Locale.ROOT,
                " Bonus health +%d (large mobs +%d)", Math.round(d.health()), Math.round(d.healthLarge())))
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal(String.format(Locale.ROOT,
                " Armor +%.1f, toughness +%.1f", d.armorBonus(), d.toughness())).withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal(String.format(Locale.ROOT, " Damage to you x%.2f", d.damage()))
                .withStyle(ChatFormatting.GRAY));
        // An empty result means no gate is still closed, and the line is left out.
        String locked = locked(d);
        if (!locked.isEmpty()) {
            lines.add(Component.literal("Not yet: " + locked).withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /** Strategic gates with their minimums, so the player knows what to chase next.
     *  Empty when everything major is open. */
    private static String locked(GearScorePayload d) {
        var text = new StringBuilder();
        // Every gate is compared with group power, not the own total; the call order sets the
        // listed order.
        append(text, "battle", d.minBattle(), d.power());
        append(text, "hunt", d.minHunt(), d.power());
        append(text, "ambush", d.minAmbush(), d.power());
        append(text, "siege", d.minSiege(), d.power());
        return text.toString();
    }

    private static void append(StringBuilder text, String name, int min, float power) {
        // A minimum of zero or less marks a gate with no requirement and is never listed; a
        // minimum of 150 with power 120 adds "siege (150)".
        if (min > 0 && power < min) {
            // A comma goes only before the second and later names.
            text.append(text.isEmpty() ? "" : ", ").append(name).append(" (").append(min).append(")");
        }
    }

    /**
     * Bands on the rounded score: under 40 grey, under 100 green, under 160 yellow, under 220
     * orange, 220 and up red.
     */
    private static int color(int score) {
        if (score < 40) return 0xAAAAAA;
        if (score < 100) return 0x55FF55;
        if (score < 160) return 0xFFFF55;
        if (score < 220) return 0xFFAA00;
        return 0xFF5555;
    }
}
