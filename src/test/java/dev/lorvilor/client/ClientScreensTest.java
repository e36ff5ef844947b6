/*
 * Boots one host with villagers trading in coins and every Armed Guard spawning as a lightning
 * mage, builds a single village, then drives each window through text commands: "interact" or
 * "use" opens it, "screen" prints its widgets, "click" presses a button and "tick" advances the
 * server so its answer comes back. The @Order values, not the declaration order, set the sequence,
 * and the tests share one world and player. Later tests rely on what earlier ones leave:
 * reputation, accepted quests, an open siege and the villager held in the tracked field. Checks
 * read either the printed output or the client-side caches directly.
 */
package dev.lorvilor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.compat.CastingState;
import dev.lorvilor.compat.EpicFightPassives;
import dev.lorvilor.network.GearScoreClientData;
import dev.lorvilor.network.QuestsClientData;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client side of each window, opened by its server trigger, its buttons answered by the
 * server. Villagers trade in coins and Armed Guards spawn as mages here; one village is built for all of them.
 * The order matters where one job leaves the world changed (the main hand, the siege).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientScreensTest {
    /**
     * Picks the elder nearest the player, so after a teleport to "Village Elder" the one in the
     * built settlement is the one interacted with.
     */
    private static final String LORD = "@e[name=\"Village Elder\",sort=nearest]";
    /** The mob whose passive the client learnt on tracking. */
    private static Entity tracked;

    @BeforeAll
    static void boot() throws Exception {
        // Both config files are written into a fresh game dir before boot, so the host reads them
        // at start.
        Path dir = HostRun.fresh("client");
        Files.createDirectories(dir.resolve("config/lorvilor"));
        Files.writeString(dir.resolve("config/lorvilor/common.toml"), "[coins.trading]\nvillagers = \"COINS\"\n");
        // A chance of 1.0 makes every Armed Guard a mage, which the cast check in
        // guardRendererSkinAndCastPose needs.
        Files.writeString(dir.resolve("config/lorvilor/magic.toml"), "[iron_spells.spawn]\narmed_guard_mage_chance = 1.0\n"
                // Lightning spells reach the zombie from where a mage keeps its distance (a holy smite reaches 4 blocks only).
                + "armed_guard_schools = [\"irons_spellbooks:lightning\"]\n");
        // Without Patchouli: its guide book would take the main hand that the poster and the contract are used from.
        HostRun.boot(dir, "tacz,irons_spellbooks,epicfight,guardvillagers,ftbteams,ftbchunks");
        // Two hundred ticks give the settlement time to finish. The assertion stops the whole
        // class here if it doesn't, so every test can count on Village #1 and its elder.
        assertTrue(HostRun.run("/armedmobs settlement create village", "tick 200").contains("Settlement #1 is finished"));
    }

    private static String run(String... lines) {
        return HostRun.run(lines);
    }

    /** A client-side entity standing in for the one with that id and UUID, as the client's level would hold it. */
    private static Entity clientCopy(Entity of) {
        // Pig is an arbitrary type; only the id and UUID copied from the server entity matter. The
        // client-side checks in later tests are given this copy and must treat it as the original.
        Entity copy = EntityType.PIG.create(Minecraft.getInstance().level);
        copy.setId(of.getId());
        copy.setUUID(of.getUUID());
        return copy;
    }

    private static Entity entity(String out) {
        // Takes the first "(id N)" of the output, where HostRun.id takes the last. The entity
        // comes from the player's server level, so null results if that id is not there.
        Matcher id = Pattern.compile("\\(id (\\d+)\\)").matcher(out);
        assertTrue(id.find(), out);
        return HostRun.host.player.serverLevel().getEntity(Integer.parseInt(id.group(1)));
    }

    /**
     * Runs second. Starting at -500 with villagers, "use" on the poster calls the Fixer. Without
     * emeralds the buy button is inactive; with 64 it works, and reputation ends at -200, that is
     * +300.
     */
    @Test
    @Order(2)
    void fixerWindowBuysReputationBack() {
        run("/armedmobs rep set Dev villagers -500", "/give Dev lorvilor:wanted_poster 1");
        assertTrue(run("use").contains("<Fixer> Heard you've got trouble"));
        String out = run("interact @e[name=Fixer,limit=1]", "screen");
        assertTrue(out.contains("screen FixerScreen") && out.contains("[Buy free] (inactive)"), out);
        out = run("/give Dev minecraft:emerald 64", "interact @e[name=Fixer,limit=1]", "click Buy free");
        assertTrue(out.contains("pressed [Buy free]") && out.contains("Villagers now"), out);
        assertTrue(run("/armedmobs rep get Dev").matches("(?s).*Villagers.*-200.*"));
    }

    /**
     * Runs first. Reputation 100 lets the villager mercenary contract be used. The single ticks
     * between clicks let each server answer reach the window before the next click. Dismiss asks
     * "Sure?" first, and five ticks after confirming the list shows none.
     */
    @Test
    @Order(1)
    void mercenaryWindowAndRecipes() {
        run("/armedmobs rep set Dev villagers 100", "/armedmobs merc give Dev villagers minecraft:vindicator");
        assertTrue(run("use").contains("now serves you"));
        String out = run("interact @e[type=minecraft:vindicator,sort=nearest,limit=1]", "tick 1", "click Wait here", "tick 1", "screen");
        assertTrue(out.contains("screen MercenaryScreen") && out.contains("text 173,24 Waiting"), out);
        out = run("click Task: Farming", "tick 1", "click Task: Animals", "tick 1", "click Recipes...", "tick 1", "screen");
        assertTrue(out.contains("screen MercRecipesScreen: Recipes"), out);
        out = run("click Back", "tick 1", "click Dismiss", "screen");
        assertTrue(out.contains("screen MercenaryScreen") && out.contains("[Sure?]"), out);
        run("click Sure?", "tick 5");
        assertTrue(run("/armedmobs merc list Dev").contains("Mercenaries of Dev: 0/"));
    }

    /**
     * Ten stacks give 640 copper ingots for the "All" exchange and the gate upgrade. The accepted
     * quest leaves the window's button inactive as [Active], and that quest counts later as one of
     * the player's quests.
     */
    @Test
    @Order(3)
    void lordWindowTabsAndButtons() {
        run("/tp Dev @e[name=\"Village Elder\",limit=1]", "/armedmobs rep set Dev villagers 100");
        for (int i = 0; i < 10; i++) run("/give Dev minecraft:copper_ingot 64");
        String out = run("interact " + LORD, "screen");
        assertTrue(out.contains("screen LordScreen: Village Elder") && out.contains("text 71,38 Village #1 of the Villagers"), out);
        assertTrue(run("click All").contains("(exchanged)"));
        assertTrue(run("click Upgrade").contains("The gates are reinforced (level 1/3)"));
        assertTrue(run("click Shop", "click Buy #2").contains("Carry our colors"));
        out = run("click Quests", "click Accept", "screen");
        assertTrue(out.contains("<Village Elder>") && out.contains("[Active] (inactive)"), out);
        run("close");
    }

    /**
     * The trader's stock drops from 12 to 11 after one Buy. While Dev's window is open a second
     * player, "Other", is turned away; once it is closed, the same interaction is no longer
     * refused.
     */
    @Test
    @Order(4)
    void tradeWindowBuysAndFreesTheTrader() {
        String trader = "interact " + entity(run("/summon minecraft:wandering_trader -2 64 43")).getId();
        String out = run(trader, "screen");
        assertTrue(out.contains("screen TradeScreen: Wandering Trader") && out.contains("12 left"), out);
        out = run("click Buy", "screen");
        assertTrue(out.contains("11 left"), out);
        assertTrue(run("as Other " + trader).contains("They are trading with someone else."));
        run("close");
        assertFalse(run("as Other " + trader).contains("They are trading with someone else."));
    }

    /**
     * This second quest joins the one from lordWindowTabsAndButtons, hence "Quests 2/3". After
     * closing, the HUD prints a distance such as "< 5m" or "37m". Abandoning takes a second click
     * on "Sure?", and after 20 ticks the count reads 1/3 again.
     */
    @Test
    @Order(5)
    void questJournalAbandonsOnSecondClickAndCompassShows() {
        run("/tp Dev @e[name=\"Village Elder\",limit=1]", "interact " + LORD, "click Quests");
        assertTrue(run("click Accept").contains("Bring me his poster"));
        String hud = run("close", "tick 20", "screen");
        assertTrue(hud.matches("(?s).*text \\d+,\\d+ (< )?\\d+m.*"), hud);
        assertTrue(QuestCompass.shift(QuestCompass.Part.ITEM_NAME, 240) > 0);
        String out = run("inventory", "click Quests 2/3", "screen");
        assertTrue(out.contains("screen QuestLogScreen") && out.contains("Wanted:"), out);
        assertTrue(run("click Abandon #2", "screen").contains("[Sure?]"));
        assertTrue(run("click Sure?").contains("Quest abandoned: Wanted:"));
        assertTrue(run("tick 20", "screen").contains("1/3"));
        assertTrue(run("close", "screen").contains("screen InventoryScreen"));
        run("close");
    }

    /**
     * The 41 ticks let the synced values reach the client before the inventory is drawn; "Quests
     * 1/3" is what the previous test left.
     */
    @Test
    @Order(6)
    void syncedValuesShowOnTheInventory() {
        String out = run("tick 41", "inventory", "screen");
        assertTrue(out.contains("Gear Score") && out.contains("Reputation") && out.contains("Quests 1/3"), out);
        assertTrue(out.contains("image 134,26 lorvilor:textures/gui/coins/"), out);
        assertNotNull(GearScoreClientData.get());
        run("close");
    }

    /**
     * A blank 64×64 PNG named medic_slim.png goes into the skins folder before the guard is
     * summoned, and the folder gains a README.txt. Reputation 100 with the guard's faction, read
     * from /armedmobs debug, lets it be interacted with. A zombie 7 blocks away gives the mage a
     * target; up to 200 single ticks are run until the client copy shows it casting.
     */
    @Test
    @Order(7)
    void guardRendererSkinAndCastPose() throws Exception {
        Path skins = HostRun.file("config/lorvilor/skins");
        Files.createDirectories(skins);
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skins.resolve("medic_slim.png").toFile());
        Entity guard = entity(run("/tp Dev 0 64 -20", "/summon lorvilor:guard 3 64 -20"));
        Matcher faction = Pattern.compile("faction: (\\w+)").matcher(run("/armedmobs debug"));
        assertTrue(faction.find());
        String out = run("/armedmobs rep set Dev " + faction.group(1) + " 100", "interact " + guard.getId(), "screen");
        assertTrue(out.matches("(?s).*\ntexture \\d+,\\d+ lorvilor:guard_skin/0\n.*"), out);
        assertTrue(Files.exists(skins.resolve("README.txt")));
        run("close", "/summon minecraft:zombie 10 64 -20");
        Entity seen = clientCopy(guard);
        boolean cast = false;
        for (int i = 0; i < 200 && !cast; i++) {
            run("tick 1");
            cast = CastingState.isCasting(seen);
        }
        assertTrue(cast);
    }

    /**
     * The passive is set through the villager's NeoForge data. At x=400 the client holds no
     * passive for it (NONE); once Dev stands at x=395 and one tick passes, SWORDMASTER arrives.
     * The entity is kept for logoutClearsTheClientCaches.
     */
    @Test
    @Order(8)
    void epicFightPassiveArrivesOnTracking() {
        // Out of the player's tracking range (a villager, which stays there without players near).
        tracked = entity(run("/summon minecraft:villager 400 64 0 {NeoForgeData:{\"lorvilor:ef_passive\":\"swordmaster\"}}"));
        run("tick 1");
        assertEquals(EpicFightPassives.Passive.NONE, EpicFightPassives.of(clientCopy(tracked)));
        run("/tp Dev 395 64 0", "tick 1");
        assertEquals(EpicFightPassives.Passive.SWORDMASTER, EpicFightPassives.of(clientCopy(tracked)));
    }

    /**
     * The villagers' banner painting must exist on the client as a dynamic texture 64 pixels wide.
     */
    @Test
    @Order(9)
    void bannerPaintingsBecomeTextures() {
        assertTrue(BannerPaintings.any());
        var texture = Minecraft.getInstance().getTextureManager().getTexture(BannerPaintings.texture("villagers"), null);
        assertEquals(64, ((DynamicTexture) texture).getPixels().getWidth());
    }

    /**
     * The subtitle names the besieging faction, which builds the scout's name "Scout | <faction>"
     * used below. After defending and buying from the war chest (wave in 30 s), 650 ticks run,
     * which is 32.5 s at the standard 20 ticks a second. Killing the scout and 100 more ticks
     * bring the perk choice, whose window also shows a random-pick countdown.
     */
    @Test
    @Order(10)
    void warChestAndPerkWindows() {
        Matcher attackers = Pattern.compile("\\[Dev subtitle\\] (.+) besiege the village").matcher(
                run("/tp Dev @e[name=\"Village Elder\",limit=1]", "/armedmobs settlement siege 1"));
        assertTrue(attackers.find());
        run("/siege defend 1");
        String out = run("/siege warchest 1", "screen");
        assertTrue(out.contains("screen WarChestScreen: War Chest") && out.contains("Wave 1 arrives in 30 s"), out);
        assertTrue(run("click Buy").contains("[War Chest] Dev bought"));
        run("close", "tick 650");
        assertTrue(run("/kill @e[name=\"Scout | " + attackers.group(1) + "\"]", "tick 100").contains("choose a perk"));
        out = run("/siege perk 1", "screen");
        assertTrue(out.contains("screen PerkScreen") && out.contains("Random pick in"), out);
        assertTrue(run("click Choose #2").contains("[Siege] Perk:"));
    }

    /**
     * Runs last: the same client copy that showed SWORDMASTER must read NONE once "quit" has
     * cleared the gear score, quest, banner and passive caches.
     */
    @Test
    @Order(11)
    void logoutClearsTheClientCaches() {
        Entity swordmaster = clientCopy(tracked);
        assertEquals(EpicFightPassives.Passive.SWORDMASTER, EpicFightPassives.of(swordmaster));
        run("quit");
        assertNull(GearScoreClientData.get());
        assertNull(QuestsClientData.get());
        assertFalse(BannerPaintings.any());
        assertEquals(EpicFightPassives.Passive.NONE, EpicFightPassives.of(swordmaster));
    }
}
