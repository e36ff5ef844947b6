/*
 * Decides who may use a guard's window and who may recruit him, and performs the recruitment.
 * canOpen and canRecruit both refuse players that isHostileTo reports, then combine isFriendly and
 * isHero according to the config. recruit checks canRecruit again, then swaps the guard entity for
 * a contract item.
 */
package dev.lorvilor.guard;

import dev.lorvilor.Config;
import dev.lorvilor.diplomacy.Diplomacy;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.mercenary.MercContract;
import dev.lorvilor.mercenary.Mercenaries;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Wer darf das Fenster des Waechters bedienen und ihn anwerben? Config armed_guard.inventory_access. */
public final class GuardAccess {

    private GuardAccess() {
    }

    /**
     * The default of inventory_access, and the mode canOpen uses while the config spec is not
     * loaded.
     */
    public static final String STANDARD = "standard";

    /**
     * ArmedGuardConfig copies this list as the allowed values. A new mode must also get a case in
     * canOpen, or it falls through to the standard check.
     */
    public static final List<String> MODES = List.of(
            STANDARD, "friendly", "hero", "not_hostile", "anyone", "operators");

    /**
     * Darf der Spieler das Fenster bedienen? Im Creative-Modus immer.
     *
     * Spieler, denen der Waechter feindlich ist, duerfen nie, ausser bei "anyone" und "operators".
     */
    public static boolean canOpen(ArmedGuard guard, Player player) {
        // Checked first, so creative players may open the window even when the guard is hostile to
        // them.
        if (player.isCreative()) return true;
        String mode = Config.SPEC.isLoaded()
                ? Config.ARMED_GUARD.inventoryAccess.get() : STANDARD;
        // anyone and operators return before the hostility check, so aggressors and disguised
        // players still pass. Permission level 2 is the operator level.
        if (mode.equals("anyone")) return true;
        if (mode.equals("operators")) return player.hasPermissions(2);
        if (isHostileTo(guard, player)) return false;
        // Only standard, not_hostile, friendly and hero reach this switch, and default handles
        // standard and any unknown string.
        return switch (mode) {
            // standard: Freundlich-Ruf oder Hero-of-the-Village-Effekt
            default -> isFriendly(guard, player) || isHero(player);
            case "not_hostile" -> true;
            case "friendly" -> isFriendly(guard, player);
            case "hero" -> isHero(player);
        };
    }

    // Meldung an den Spieler, warum er das Fenster nicht oeffnen darf.
    public static Component deniedMessage(ArmedGuard guard, Player player) {
        // Hostile players get the short message whatever the mode is, which matches canOpen
        // refusing them first.
        if (isHostileTo(guard, player)) {
            return Component.literal("This guard doesn't trust you.").withStyle(ChatFormatting.RED);
        }
        return switch (Config.ARMED_GUARD.inventoryAccess.get()) {
            case "friendly" -> Component.literal(
                    "This guard doesn't trust you. You need Friendly reputation with the villagers.")
                    .withStyle(ChatFormatting.RED);
            case "hero" -> Component.literal(
                    "This guard doesn't trust you. You need the Hero of the Village effect.")
                    .withStyle(ChatFormatting.RED);
            case "operators" -> Component.literal(
                    "This guard doesn't trust you. You need to be a server operator.")
                    .withStyle(ChatFormatting.RED);
            // Without reputation only the effect is named, because isFriendly then falls back to
            // plain non-hostility.
            default -> Component.literal(
                    "This guard doesn't trust you. You need "
                            + (Reputation.enabled() ? "Friendly reputation or the Hero of the Village effect"
                            : "the Hero of the Village effect") + ".")
                    .withStyle(ChatFormatting.RED);
        };
    }

    // Nur Dorfwaechter einer Fraktion, die weder Soeldner noch Fraktionsmitglied sind.
    public static boolean canRecruit(ArmedGuard guard, Player player) {
        if (!Config.SPEC.isLoaded() || !Config.ARMED_GUARD.recruitEnabled.get()) return false;
        if (!Mercenaries.enabled()) return false;
        if (Mercenaries.isMercenary(guard)) return false;
        // Passes only guards that have a faction but no Factions.member entry.
        if (Factions.member(guard) != null) return false;
        if (Factions.factionOf(guard) == null) return false;
        if (isHostileTo(guard, player)) return false;
        if (Config.ARMED_GUARD.recruitNeedsHero.get() && !isHero(player)) return false;
        if (Config.ARMED_GUARD.recruitNeedsFriendly.get() && !isFriendly(guard, player)) return false;
        return true;
    }

    // Tauscht den Waechter gegen einen Soeldnervertrag, der genau ihn enthaelt.
    public static void recruit(ArmedGuard guard, ServerPlayer player) {
        // Checked again because the request may arrive after the guard died or stopped qualifying.
        if (!guard.isAlive() || !canRecruit(guard, player)) return;
        if (!(guard.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        Faction faction = Factions.factionOf(guard);
        // The village position is the guard's home, or his current block when he has no home. It
        // is the key for both the cooldown lookup and markRecruited.
        BlockPos village = guard.home() != null ? guard.home() : guard.blockPosition();
        int waitMinutes = VillageGuards.recruitWaitMinutes(level, village);
        // Leaves before any change. With 1 minute the message reads "1 minute.", otherwise for
        // example "5 minutes.".
        if (waitMinutes > 0) {
            player.displayClientMessage(Component.literal("The village can't spare another guard yet. Come back in "
                    + waitMinutes + (waitMinutes == 1 ? " minute." : " minutes."))
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Created while the guard still exists, so the contract can be built from his current
        // state before discard.
        ItemStack contract = MercContract.createFromGuard(faction, guard);

        int cost = Config.ARMED_GUARD.recruitReputationCost.get();
        // With cost 25, the player's reputation with the faction changes by -25.
        if (Reputation.enabled() && cost > 0) {
            Reputation.add(player, faction, -cost);
        }
        // Starts the cooldown that recruitWaitMinutes later reports for this village position.
        VillageGuards.markRecruited(level, village);

        player.closeContainer();
        // A full inventory makes the player drop the contract instead of losing it.
        if (!player.getInventory().add(contract)) {
            player.drop(contract, false);
        }
        // Taken before discard, so the chat message still shows the guard's name.
        Component guardName = guard.getName();
        level.playSound(null, guard.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1f, 1f);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, guard.getX(), guard.getY() + 1, guard.getZ(),
                12, 0.4, 0.6, 0.4, 0f);
        // Discarding removes the entity without a death, so nothing drops from his pouch.
        guard.discard();

        Component costNote = (Reputation.enabled() && cost > 0)
                ? Component.literal(" (-" + cost + " reputation)").withStyle(ChatFormatting.GRAY)
                : net.minecraft.network.chat.Component.empty();
        player.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                .append(Component.empty().append(guardName))
                .append(Component.literal(" leaves the village and joins you. Use the contract to call him.")
                        .withStyle(ChatFormatting.YELLOW))
                .append(costNote));
    }

    /**
     * Spieler, denen der Waechter feindlich ist: sein Ziel, Angreifer, Verkleidete (wenn Waechter
     * Verkleidete angreifen), Hostil-Ruf bei seiner Fraktion oder feindliche Fraktion.
     */
    public static boolean isHostileTo(ArmedGuard guard, Player player) {
        // Any one of the five conditions is enough; the disguise check applies only when the spec
        // is loaded and the setting is on.
        return guard.getTarget() == player
                || Diplomacy.isAggressor(player)
                || (Config.SPEC.isLoaded()
                && Config.DISGUISE_GUARDS_ATTACK.get()           // "guards attack the disguised"
                && Diplomacy.isDisguised(player))
                || Reputation.isHostile(player, Factions.factionOf(guard))
                || Factions.relation(guard, player) == Relation.ENEMY;
    }

    public static boolean isFriendly(ArmedGuard guard, Player player) {
        if (!Reputation.enabled()) return !isHostileTo(guard, player); // "not hostile" as fallback
        Faction faction = Factions.factionOf(guard);
        // Compares enum positions, so every tier declared after FRIENDLY also counts as friendly;
        // a guard without a faction never does.
        return faction != null && Reputation.tier(player, faction).ordinal()
                >= Reputation.Tier.FRIENDLY.ordinal();
    }

    public static boolean isHero(Player player) {
        return player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE);
    }
}
