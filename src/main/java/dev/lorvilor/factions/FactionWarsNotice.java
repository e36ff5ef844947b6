/*
 * Sends a server operator one styled chat message on the first qualifying login, then records a
 * flag so later logins stay silent. The flag lives inside the "PlayerPersisted" compound of the
 * player's persistent data and is stored before the message goes out.
 */
package dev.lorvilor.factions;

import dev.lorvilor.Config;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** One-time login notice for operators on a dedicated server: says Faction Wars is on and how to switch it
 *  off. Remembered per player in "PlayerPersisted" data. Skipped while FW_ENABLED is false, for players
 *  below permission level 2, and on non-dedicated servers. */
public final class FactionWarsNotice {
    private static final String TOLD_TAG = "lorvilor:faction_wars_notice";

    private FactionWarsNotice() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Short-circuit order matters: the spec's loaded state is tested before FW_ENABLED is
        // read.
        if (!Config.SPEC.isLoaded() || !Config.FW_ENABLED.get() || !player.server.isDedicatedServer()
                || !player.hasPermissions(2)) return;
        CompoundTag persistent = player.getPersistentData().getCompound("PlayerPersisted");
        // A missing flag reads as false, so a player with no stored compound counts as not yet
        // told.
        if (persistent.getBoolean(TOLD_TAG)) return;
        persistent.putBoolean(TOLD_TAG, true);
        // Writing back is needed when the compound was absent, since getCompound then returns a
        // fresh detached tag and the flag would be lost.
        player.getPersistentData().put("PlayerPersisted", persistent);

        // Yellow carries the prose, while white marks the exact config line and file path to edit.
        player.sendSystemMessage(Component.literal("[Armed Mobs Warfare] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Welcome! Faction Wars is on: faction battles, hunts, ambushes, "
                        + "caravans, reputation, Armed Guards and mercenaries. Sieges stay off. Settings: "
                        + "config/lorvilor/ (common.toml, plus guns.toml, magic.toml and medieval.toml "
                        + "when those mods are installed). To turn Faction Wars off, set ")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("[faction_wars] enabled = false").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" in ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("config/lorvilor/common.toml").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" on the server and restart it.").withStyle(ChatFormatting.YELLOW)));
    }
}
