package dev.lorvilor.guard;

import dev.lorvilor.Config;
import dev.lorvilor.compat.GuardVillagers;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Tells an operator on a dedicated server, when they log in, that villages get guards both from this
 * mod and from Guard Villagers, and which settings change that. Sent once per operator (flagged on the
 * persistent player data).
 */
public final class GuardVillagersNotice {

    /** Persistent-data flag: this operator has already been told. */
    private static final String TOLD_TAG = "lorvilor:guard_villagers_notice";

    private GuardVillagersNotice() {
    }

    /** True when this mod staffs villages, Guard Villagers also spawns village guards, and its guards
     *  are not counted toward this mod's garrison. */
    public static boolean bothSpawn() {
        // Checks the load state and the null first, so no config value is read before the spec is
        // loaded.
        return Config.SPEC.isLoaded()
                && Config.ARMED_GUARD != null
                && Config.ARMED_GUARD.villageEnabled.get()
                && !Config.ARMED_GUARD.countVillagersGuards.get()
                && GuardVillagers.villageGuardCount() > 0;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only operators (permission level 2 or more) on a dedicated server are told; a
        // single-player or LAN host never gets this message.
        if (!player.server.isDedicatedServer() || !player.hasPermissions(2)) {
            return;
        }
        if (!bothSpawn()) {
            return;
        }
        // getCompound returns a new, detached empty tag when the key is missing, so the put on the
        // next lines is what stores a first-time flag.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        if (persisted.getBoolean(TOLD_TAG)) {
            return;
        }
        // The flag is set before the message is sent, so each operator is told once even when
        // nothing else changes between logins.
        persisted.putBoolean(TOLD_TAG, true);
        player.getPersistentData().put("PlayerPersisted", persisted);

        player.sendSystemMessage(Component.literal("[Armed Mobs Warfare] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Villages now get Armed Guards from this mod AND guards from Guard Villagers. "
                        + "To keep only one, set ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("\"How many guards should spawn in a village?\" = 0").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" in config/guardvillagers-common.toml, or ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("[armed_guard.village] enabled = false").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" in config/lorvilor/common.toml. "
                        + "To keep both but fewer, set ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("[armed_guard.village] count_guard_villagers_guards = true")
                        .withStyle(ChatFormatting.WHITE))
                .append(Component.literal(". Restart the server after changing it.").withStyle(ChatFormatting.YELLOW)));
    }
}
