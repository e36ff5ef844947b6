/*
 * Sends war-event notices and siege radio lines to the players of one level. A call to send first
 * checks the kind's enable switch, then picks recipients by distance, the always-included player
 * and, for SIEGE only, that player's teammates. sendTo then shows the notice in the kind's display
 * mode. radio uses the same recipient test but always adds teammates and has only its own switch.
 * The config is read with get() on every call, so changed settings apply from the next notice on.
 */
package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.teams.Teams;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Title/chat notices for war events. Radius-limited: only players within the configured
 * notice radius (plus an always-included player) get them, each category with its own
 * enable switch and display mode.
 */
public final class Notices {
    /**
     * Title timing in ticks, sent before each title: with 10 in, 60 stay and 20 out, a title lasts
     * 90 ticks, 4.5 seconds at 20 ticks per second.
     */
    private static final int FADE_IN = 10;
    private static final int STAY = 60;
    private static final int FADE_OUT = 20;

    /** How a notice is shown. */
    public enum Display {
        TITLE,
        CHAT,
        /** Line above the hotbar. */
        ACTION_BAR,
        TITLE_AND_CHAT,
    }

    /** Notice categories. */
    public enum Kind {
        FACTION_WAR,
        SIEGE,
        HUNT,
        AMBUSH,
        CARAVAN,
    }

    private Notices() {}

    /**
     * Each kind has its own switch, so for example sieges can stay announced while caravans stay
     * silent.
     */
    private static boolean enabled(Kind kind) {
        return switch (kind) {
            case FACTION_WAR -> Config.FW_NOTICE_WAR_ENABLED.get();
            case SIEGE -> Config.FW_NOTICE_SIEGE_ENABLED.get();
            case HUNT -> Config.FW_NOTICE_HUNT_ENABLED.get();
            case AMBUSH -> Config.FW_NOTICE_AMBUSH_ENABLED.get();
            case CARAVAN -> Config.FW_NOTICE_CARAVAN_ENABLED.get();
        };
    }

    private static Display display(Kind kind) {
        return switch (kind) {
            case FACTION_WAR -> Config.FW_NOTICE_WAR_DISPLAY.get();
            case SIEGE -> Config.FW_NOTICE_SIEGE_DISPLAY.get();
            case HUNT -> Config.FW_NOTICE_HUNT_DISPLAY.get();
            case AMBUSH -> Config.FW_NOTICE_AMBUSH_DISPLAY.get();
            case CARAVAN -> Config.FW_NOTICE_CARAVAN_DISPLAY.get();
        };
    }

    /**
     * Notifies every player near {@code center}, plus {@code alwaysInclude}, and for SIEGE
     * also that player's teammates. {@code subtitle} is built per player. {@code horn} plays
     * the raid horn if sounds are enabled.
     */
    public static void send(ServerLevel level, Vec3 center, UUID alwaysInclude, Kind kind,
                            Component title, Function<ServerPlayer, Component> subtitle, boolean horn) {
        // Returning here also skips building any per-player subtitle.
        if (!enabled(kind)) return;
        for (ServerPlayer player : level.players()) {
            // The three conditions are ORed, so a player who matches several still gets the notice
            // only once. Only players of this level are checked, so an always-included player in
            // another dimension gets nothing.
            if (isInRange(player, center) || player.getUUID().equals(alwaysInclude)
                || (kind == Kind.SIEGE && Teams.sameTeam(alwaysInclude, player.getUUID()))) {
                // The subtitle function runs once per recipient, letting its text differ per
                // player.
                sendTo(player, kind, title, subtitle.apply(player), horn);
            }
        }
    }

    private static void sendTo(ServerPlayer player, Kind kind, Component title, Component subtitle, boolean horn) {
        Display display = display(kind);
        if (display == Display.TITLE || display == Display.TITLE_AND_CHAT) {
            // The timing packet goes first so it applies to the title that follows, and the
            // subtitle is sent before the title text.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(FADE_IN, STAY, FADE_OUT));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
        // TITLE_AND_CHAT enters this branch and the title branch above. Chat and action bar join
        // title and subtitle with one space.
        if (display == Display.CHAT || display == Display.TITLE_AND_CHAT) {
            player.sendSystemMessage(Component.empty().append(title)
                .append(Component.literal(" ")).append(subtitle));
        }
        // ACTION_BAR is exclusive: it never combines with title or chat.
        if (display == Display.ACTION_BAR) {
            player.displayClientMessage(Component.empty().append(title)
                .append(Component.literal(" ")).append(subtitle), true);
        }
        // The horn needs both the caller's flag and the sound setting; playNotifySound plays it
        // for this player only.
        if (horn && Config.FW_NOTICE_SOUND.get()) {
            player.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 4.0F, 1.0F);
        }
    }

    /**
     * A chat line under a fixed commander name, sent to players in range, {@code alwaysInclude}
     * and that player's teammates.
     */
    public static void radio(ServerLevel level, Vec3 center, UUID alwaysInclude, String line) {
        // Only the radio switch gates this; the per-kind notice switches do not apply.
        if (!Config.FW_SIEGE_RADIO.get()) return;
        Component message = Component.literal("<").withStyle(ChatFormatting.GRAY)
            .append(Component.literal("Commander").withStyle(ChatFormatting.GOLD))
            .append(Component.literal("> ").withStyle(ChatFormatting.GRAY))
            .append(Component.literal(line).withStyle(ChatFormatting.WHITE));
        for (ServerPlayer player : level.players()) {
            // Unlike send, teammates of alwaysInclude are added here for every radio line, not
            // just for one kind.
            if (isInRange(player, center) || player.getUUID().equals(alwaysInclude)
                || Teams.sameTeam(alwaysInclude, player.getUUID())) {
                player.sendSystemMessage(message);
            }
        }
    }

    /**
     * Compares squared distances, so no square root is needed. With a radius of 64, a player 50
     * blocks away gives 2500 ≤ 4096 and is in range. The boundary counts as in range, and height
     * counts too.
     */
    public static boolean isInRange(ServerPlayer player, Vec3 center) {
        double r = Config.FW_NOTICE_RADIUS.get();
        return player.position().distanceToSqr(center) <= r * r;
    }
}
