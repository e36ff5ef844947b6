package dev.lorvilor.coins;

import dev.lorvilor.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The currency entry point: award, drain, read and format marks.
 *
 * <p><b>Gated.</b> {@link #reward} is a no-op unless coins are enabled in the config. The death drain is
 * governed by its own config setting.</p>
 */
public final class Coins {

    // Ancient Relics are the large denomination, Marks the small.
    /** One Sovereign is ten Marks. */
    public static final long SOVEREIGN = 10L;
    /** One Sigil is ten Sovereigns. */
    public static final long SIGIL = 100L;
    /** One Relic is one hundred Sigils. */
    public static final long RELIC = 10000L;

    private Coins() {}

    /** The master gate. False when the config hasn't loaded yet as well as when it is switched off. */
    public static boolean enabled() {
        // Checking isLoaded first keeps the setting from being read before the config has loaded.
        return Config.SPEC.isLoaded() && Config.COINS_ENABLED.get();
    }

    public static long balance(MinecraftServer server, UUID player) {
        return CoinData.get(server).get(player);
    }

    public static long balance(ServerPlayer player) {
        return balance(player.server, player.getUUID());
    }

    // ── Rewards raining in from gameplay ──────────────────────────────────────

    /** Rewards summed until the next hotbar summary, so many small rewards read as one. */
    private static final class Pending {
        long amount;
        final Set<String> reasons = new LinkedHashSet<>();
    }

    /**
     * This map is static and keyed by UUID. It is emptied at every summary and when the server
     * stops.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * Reward a player for something they did.
     *
     * @param base   the un-multiplied coin value of the deed
     * @param reason a short label for the hotbar summary
     */
    public static void reward(ServerPlayer player, int base, String reason) {
        if (player == null || !enabled() || base <= 0 || player.isSpectator()) return;

        // The multiplier applies before rounding. Base 5 at 1.5 gives 8, and base 3 at 0.1 rounds
        // to 0 and is dropped below.
        long amount = Math.round(base * Config.COINS_MULTIPLIER.get());
        if (amount <= 0) return;

        // The balance is credited at once, and only the message waits.
        add(player, amount);

        Pending pending = PENDING.computeIfAbsent(player.getUUID(), id -> new Pending());
        pending.amount += amount;
        pending.reasons.add(reason);
    }

    /** Credits marks directly, with no multiplier and no hotbar summary. */
    public static void add(ServerPlayer player, long marks) {
        if (marks <= 0) return;
        CoinData data = CoinData.get(player.server);
        long current = data.get(player.getUUID());
        // The sum saturates at Long.MAX_VALUE instead of wrapping negative.
        data.set(player.getUUID(), current > Long.MAX_VALUE - marks ? Long.MAX_VALUE : current + marks);
    }

    /** Spend marks if the purse covers them. A purse never goes negative. */
    public static boolean take(ServerPlayer player, long marks) {
        CoinData data = CoinData.get(player.server);
        long current = data.get(player.getUUID());
        // Negative amounts are refused, so take can never credit a purse.
        if (marks < 0 || current < marks) return false;
        data.set(player.getUUID(), current - marks);
        return true;
    }

    // ── Denominations ─────────────────────────────────────────────────────────

    /** "1 Elder Sigil, 2 Sovereigns": how a pile of marks reads. */
    public static String format(long marks) {
        long[] parts = split(marks);
        String[][] names = {
            {"Ancient Relic", "Ancient Relics"},
            {"Elder Sigil", "Elder Sigils"},
            {"Sovereign", "Sovereigns"},
            {"Mark", "Marks"},
        };

        List<String> text = new ArrayList<>();
        // The parts line up with the rows of names. A count of exactly one takes the singular:
        // 10512 reads "1 Ancient Relic, 5 Elder Sigils, 1 Sovereign, 2 Marks".
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] <= 0) continue;
            text.add(parts[i] + " " + names[i][parts[i] == 1L ? 0 : 1]);
        }
        return text.isEmpty() ? "0 Marks" : String.join(", ", text);
    }

    /** Break marks into {relics, sigils, sovereigns, marks}. */
    public static long[] split(long marks) {
        // Negative input splits as all zeros.
        long rest = Math.max(0, marks);
        long relics = rest / RELIC;
        rest %= RELIC;
        long sigils = rest / SIGIL;
        rest %= SIGIL;
        long sovereigns = rest / SOVEREIGN;
        long units = rest % SOVEREIGN;
        return new long[] { relics, sigils, sovereigns, units };
    }

    // ── Events ────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The summary runs once every 20 server ticks, so rewards within that window read as one
        // line.
        if (PENDING.isEmpty() || event.getServer().getTickCount() % 20 != 0) return;

        for (Map.Entry<UUID, Pending> entry : PENDING.entrySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // An offline player loses only the summary, because the marks were already credited.
            if (player == null) continue;

            player.displayClientMessage(
                    Component.literal("+" + format(entry.getValue().amount))
                            .withStyle(ChatFormatting.GOLD)
                            .append(Component.literal(" (" + String.join(", ", entry.getValue().reasons) + ")")
                                    .withStyle(ChatFormatting.GRAY)),
                    true);
        }
        // The map is cleared after the loop, not during it, so the iteration is not disturbed.
        PENDING.clear();
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only the PARTIAL setting drains a purse here.
        if (!Config.SPEC.isLoaded() || Config.COINS_ON_DEATH.get() != Config.CoinDeath.PARTIAL) return;

        long purse = balance(player);
        // The percentage rounds down. A purse of 250 at 10 loses 25, and a purse of 9 at 10 loses
        // nothing and shows no message.
        long lost = purse * Config.COINS_DEATH_LOSS.get() / 100;
        if (lost <= 0 || !take(player, lost)) return;

        player.sendSystemMessage(Component.literal("You lost " + format(lost) + ".").withStyle(ChatFormatting.RED));
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static map would otherwise carry summaries into the next server started in the same
        // process.
        PENDING.clear();
    }
}
