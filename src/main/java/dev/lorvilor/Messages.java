package dev.lorvilor;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Messages to players, some in the voice of a guard.
 *
 * <p>All text is looked up in the language file; the fallback texts here are shown when an entry
 * is missing.
 */
public final class Messages {

    private Messages() {
    }

    /** A guard talking to {@code player} personally. */
    public static void guard(Player player, String key, String fallback, Object... args) {
        MutableComponent body = Component.translatableWithFallback(key(key), fallback, args);
        MutableComponent line = Component.literal("<").withStyle(ChatFormatting.GRAY)
                .append(Component.translatableWithFallback(key("speaker.guard"), "Guard")
                        .withStyle(ChatFormatting.GOLD))
                .append(Component.literal("> ").withStyle(ChatFormatting.GRAY))
                .append(body.withStyle(ChatFormatting.WHITE));
        send(player, line);
    }

    /** A guard speaking up: every player within {@code radius} hears it. */
    public static void guardNearby(Entity guard, double radius, String key, String fallback, Object... args) {
        for (Player player : guard.level().players()) {
            // Comparing squared distances avoids a square root. Only players in the guard's own
            // level are considered.
            if (player.distanceToSqr(guard) <= radius * radius) {
                guard(player, key, fallback, args);
            }
        }
    }

    /** Plain information, in grey italics. */
    public static void info(Player player, String key, String fallback, Object... args) {
        send(player, Component.translatableWithFallback(key(key), fallback, args)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    private static void send(Player player, Component message) {
        // The switch is checked here, so all three public paths respect it. guardNearby() still
        // loops over the players.
        if (!Config.MESSAGES_ENABLED.get()) {
            return;
        }
        boolean actionBar = Config.MESSAGE_DISPLAY.get() == Config.MessageDisplay.ACTION_BAR;
        // true shows the message in the action bar instead of chat.
        player.displayClientMessage(message, actionBar);
    }

    private static String key(String path) {
        // Callers pass only the path: "speaker.guard" becomes
        // "message.lorvilor.speaker.guard".
        return "message.lorvilor." + path;
    }
}
