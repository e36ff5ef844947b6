/*
 * Checks mercenary hiring against a hosted game, driving it through HostRun.run command strings
 * and asserting on the text it returns. The BeforeAll step first runs a separate JVM on a fresh
 * game dir. It pipes that JVM a script in which Ann hires a mercenary and quits, keeps its output,
 * then boots the same dir in this JVM so the roster test sees what survived the restart. The other
 * tests cover contract hiring, each refusal, typed and guard-made contracts, and reward rolls.
 * Config values a test changes are put back in finally blocks, because later tests in this JVM
 * read the same settings.
 */
package dev.lorvilor.mercs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.Config;
import dev.lorvilor.HostRun;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.item.ModItems;
import dev.lorvilor.mercenary.MercContract;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.ItemData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Hiring with contracts and every refusal, the contract API and rewards, /armedmobs merc, the roster over a restart. */
class MercHireTest {
    /**
     * Everything the first JVM printed, read in full during setup; the roster test looks for Ann's
     * hire line in it.
     */
    private static String firstRun;

    /** A first host in its own JVM hires a mercenary for Ann and quits; this JVM then boots the same game dir. */
    @BeforeAll
    static void bootAfterRestart() throws IOException, InterruptedException {
        // Made absolute before it goes to the child as a system property, so the child and the
        // later HostRun.boot name the same directory.
        Path dir = HostRun.fresh("mercs-hire").toAbsolutePath();
        // Starts the running JRE's java binary on host.Host with an empty mods property, matching
        // the empty mods string this JVM boots with. Stderr is discarded because nothing reads it,
        // and an unread pipe could fill and block the child.
        Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", M.classpath(), "-Dlorvilor.host.gamedir=" + dir, "-Dlorvilor.host.mods=", "host.Host")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The trailing empty string gives "quit" its own closing newline. Reputation 200 lets Ann
        // hire, where 50 counts as Neutral and is refused. The contract is used at block 3 63 3.
        first.getOutputStream().write(String.join("\n", "as Ann tick 1", "/armedmobs rep set Ann villagers 200",
                "/armedmobs merc give Ann villagers", "as Ann use 3 63 3", "tick 2", "quit", "").getBytes(StandardCharsets.UTF_8));
        // Closing stdin tells the child the script is over.
        first.getOutputStream().close();
        // Stdout is read to its end, which comes when the child closes it, before waiting. Waiting
        // first could deadlock if the child blocked on a full output pipe.
        firstRun = new String(first.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // whole class setup.
        assertTrue(first.waitFor(60, TimeUnit.SECONDS));
        HostRun.boot(dir, "");
        HostRun.run("click Let's go");
    }

    @AfterEach
    void clear() {
        M.clear();
    }

    @Test
    void rosterSurvivesQuitAndRestart() {
        // 1/15 is the roster count over the default limit of 15, the value the refusal test
        // restores in its finally block.
        assertTrue(firstRun.contains("[Ann] [Mercenary] Armed Guard of the Villagers now serves you (1/15)."), firstRun);
        // The roster must be on disk in the world's data folder after the first host quit.
        assertTrue(Files.isRegularFile(HostRun.file("world/data/lorvilor_mercenaries.dat")));
        // Ann is brought into this host with a tick before her roster is listed.
        String out = HostRun.run("as Ann tick 1", "/armedmobs merc list Ann");
        assertTrue(out.contains("Mercenaries of Ann: 1/15") && out.contains("  Armed Guard (lorvilor:guard, Villagers)"), out);
        // Clearing drops one roster entry. The message says living mercenaries re-add themselves
        // when loaded, so 0/15 is checked in the same batch, right after the clear.
        out = HostRun.run("/armedmobs merc clear Ann", "/armedmobs merc list Ann");
        assertTrue(out.contains("Cleared 1 mercenary entries of Ann. Living mercenaries add themselves again when loaded."), out);
        assertTrue(out.contains("Mercenaries of Ann: 0/15"), out);
    }

    @Test
    void contractHiresAndMercCommandsReport() {
        // At the origin no mercenary is near yet, so debug reports the empty case.
        String out = HostRun.run("/tp Dev 0 64 0", "/armedmobs merc debug");
        assertTrue(out.contains("No mercenary within 16 blocks."), out);
        out = M.hire(3, 3);
        assertTrue(out.contains("[Dev] [Mercenary] Armed Guard of the Villagers now serves you (1/15). Right-click him for orders."), out);
        // Hiring uses up the contract: the main hand is empty afterwards.
        assertTrue(HostRun.host.player.getMainHandItem().isEmpty());
        out = HostRun.run("/armedmobs merc list Dev", "/armedmobs merc debug");
        assertTrue(out.contains("Mercenaries of Dev: 1/15") && out.contains("  Armed Guard (lorvilor:guard, Villagers)"), out);
        // A fresh hire starts in mode 0 with task Farming and schedule Always.
        assertTrue(out.contains("Armed Guard [lorvilor:guard]\n mode 0, task Farming, schedule Always, on duty true, sleeping false"), out);

        // A typed contract, used in the air: two blocks ahead (looking west).
        out = HostRun.run("/armedmobs merc give Dev villagers minecraft:vindicator 2", "/tp Dev 0 64 0 90 0", "use", "tick 1");
        // Dev stands at x 0 facing west (yaw 90), and "use" without coordinates uses the contract
        // in the air. The vindicator therefore appears two blocks west, and one of the two
        // contracts is left over. The count goes to 2/15.
        assertTrue(out.contains("Gave 2 mercenary contract(s) of Villagers to Dev."), out);
        assertTrue(out.contains("Vindicator of the Villagers now serves you (2/15)."), out);
        Mob vindicator = M.merc(-1.5, 0.5);
        assertEquals(EntityType.VINDICATOR, vindicator.getType());
        // -1.5 is the centre of block x -2, two blocks west of Dev at x 0.
        assertEquals(-1.5, vindicator.getX(), 0.01);

        // Both refusals come from the give command itself: an unknown faction id, then a
        // registered entity type that is not a walking mob.
        out = HostRun.run("/armedmobs merc give Dev nope", "/armedmobs merc give Dev villagers minecraft:item");
        assertTrue(out.contains("Unknown faction 'nope'. Known: villagers, iron_watch,"), out);
        assertTrue(out.contains("'minecraft:item' can't be a mercenary (unknown or not a walking mob)."), out);
        // Both entries go, the guard and the vindicator, so the clear reports 2.
        out = HostRun.run("/armedmobs merc clear Dev", "/armedmobs merc list Dev");
        assertTrue(out.contains("Cleared 2 mercenary entries of Dev.") && out.contains("Mercenaries of Dev: 0/15"), out);
    }

    @Test
    void everyRefusalKeepsTheContract() {
        ServerPlayer dev = HostRun.host.player;
        // An empty inventory means the main hand holds just the contract given next.
        dev.getInventory().clearContent();
        // Reputation 50 is Neutral, below the Friendly level needed, so the use fails and the
        // contract stays in hand.
        String out = HostRun.run("/armedmobs rep set Dev villagers 50", "/armedmobs merc give Dev villagers", "use 3 63 3");
        assertTrue(out.contains("[Dev] Villagers won't work for you. You need Friendly reputation (now Neutral).")
                && out.contains("use: FAIL"), out);
        // With reputation now high enough, the next refusals come from config alone.
        HostRun.run("/armedmobs rep set Dev villagers 200");
        try {
            Config.MERC_ENABLED.set(false);
            out = HostRun.run("use 3 63 3");
            assertTrue(out.contains("[Dev action bar] Mercenaries are disabled on this server."), out);
            Config.MERC_ENABLED.set(true);
            // Trace with a cap of 1: the give raises the hand to 2 contracts and the use at 3 63 3
            // hires, leaving 1. The use at -3 63 -3 is then refused at the cap, so 1 contract
            // remains.
            Config.MERC_MAX.set(1);
            HostRun.run("/armedmobs merc give Dev villagers", "use 3 63 3");
            out = HostRun.run("use -3 63 -3");
            assertTrue(out.contains("[Dev action bar] You already have 1 mercenaries. That's all you can lead."), out);
        } finally {
            // Restored even when an assertion fails, so later tests see mercenaries enabled and
            // the limit of 15.
            Config.MERC_ENABLED.set(true);
            Config.MERC_MAX.set(15);
        }
        // No refusal so far has consumed the contract.
        assertEquals(1, dev.getMainHandItem().getCount());

        ItemStack unknown = new ItemStack(ModItems.MERCENARY_CONTRACT.get());
        // "gone" is not a registered faction id, which gives the unknown-faction refusal.
        ItemData.setContractFaction(unknown, "gone");
        dev.setItemInHand(InteractionHand.MAIN_HAND, unknown);
        out = HostRun.run("use -3 63 -3");
        assertTrue(out.contains("[Dev action bar] This contract is from an unknown faction ('gone')."), out);
        // A contract with no faction data at all counts as blank.
        dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MERCENARY_CONTRACT.get()));
        out = HostRun.run("use -3 63 -3");
        assertTrue(out.contains("[Dev action bar] This contract is blank. Real ones come from caravans and sieges."), out);
        // Neither of the last two refusals used up the contract either.
        assertEquals(1, dev.getMainHandItem().getCount());
    }

    @Test
    void guardContractBringsTheSameSoldierAndRewardsGiveContracts() {
        ServerPlayer dev = HostRun.host.player;
        Faction villagers = FactionRegistry.get("villagers");
        dev.getInventory().clearContent();
        HostRun.run("/summon lorvilor:guard 6 64 0", "tick 1");
        // Picks the first mob within 8 blocks of Dev that is neither a player nor a mercenary. Any
        // hire still standing nearby is skipped, so the summoned guard is found.
        Mob guard = HostRun.host.server.overworld().getEntitiesOfClass(Mob.class, dev.getBoundingBox().inflate(8),
                m -> m.getType() != EntityType.PLAYER && !Mercenaries.isMercenary(m)).get(0);
        // As a recruit does: the contract of the guard's own village faction, without its nameplate.
        Faction village = Factions.factionOf(guard);
        // The UUID and weapon id are taken before the guard is discarded, so they can be compared
        // with what the contract brings back.
        UUID uuid = guard.getUUID();
        String weapon = BuiltInRegistries.ITEM.getKey(guard.getMainHandItem().getItem()).toString();
        dev.setItemInHand(InteractionHand.MAIN_HAND, MercContract.createFromGuard(village, guard));
        // With the guard gone, the mercenary that appears can only come from the contract. The
        // same UUID at the check below shows it is the same soldier.
        guard.discard();
        // Reputation is set on the guard's own faction, which may not be villagers.
        String out = HostRun.run("/armedmobs rep set Dev " + village.id() + " 200", "use 3 63 3", "tick 2");
        assertTrue(out.contains("[Mercenary] Armed Guard of the " + village.name() + " now serves you (1/15)."), out);
        Mob merc = M.merc(3, 3);
        assertEquals(uuid, merc.getUUID());
        out = HostRun.run("interact " + merc.getId(), "tick 1", "screen");
        // The window lists his own weapon and four bread, showing his gear came along.
        assertTrue(out.contains(weapon) && out.contains("minecraft:bread x4"), out);

        assertEquals("Mercenary Contract: Vindicator",
                MercContract.create(villagers, EntityType.VINDICATOR).getHoverName().getString());
        // Emptied so the reward lands in slot 0, where the final check reads its faction.
        dev.getInventory().clearContent();
        try {
            // Chance 0.0 must never reward; 1.0 must always reward. The value is set back to 0.01
            // afterwards. "close" shuts the merc window opened above.
            Config.MERC_CONTRACT_CHANCE.set(0.0);
            HostRun.run("close");
            Mercenaries.maybeReward(dev, villagers, "The caravan arrived safely.");
            assertFalse(HostRun.printed().contains("You received"), HostRun.printed());
            Config.MERC_CONTRACT_CHANCE.set(1.0);
            Mercenaries.maybeReward(dev, villagers, "The caravan arrived safely.");
        } finally {
            Config.MERC_CONTRACT_CHANCE.set(0.01);
        }
        assertTrue(HostRun.printed().contains(
                "[Dev] [Mercenary] The caravan arrived safely. You received a mercenary contract from the Villagers!"), HostRun.printed());
        assertEquals("villagers", ItemData.getContractFaction(dev.getInventory().getItem(0)));
    }
}
