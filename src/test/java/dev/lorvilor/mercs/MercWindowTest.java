/*
 * Exercises the mercenary window through the host's scripted client. Each test hires a merc or is
 * given one, opens the window with interact, clicks buttons by label, and reads the drawn screen
 * or /armedmobs merc debug output. Buttons are drawn as "[Label]", with "(inactive)" when they
 * can't be pressed, and the tests decide permissions and current state from those markers. Owner,
 * teammate and stranger rights are checked, including packets sent past disabled buttons.
 * Renaming, container linking, two-step confirms that time out, and the recipe editor with its
 * apply, reset and discard paths are checked too.
 */
package dev.lorvilor.mercs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.mercenary.MercenaryMenu;
import dev.lorvilor.network.MercRenamePayload;
import dev.lorvilor.platform.Net;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The merc window for owner, teammate and stranger, its buttons, rename, barrels, villager, dismiss, recipes. */
class MercWindowTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("mercs-window", "");
        HostRun.run("click Let's go");
    }

    @AfterEach
    void clear() {
        M.clear();
    }

    @Test
    void ownerButtonsChangeModeTaskKeepAndSchedule() {
        M.hire(3, 3);
        int id = M.merc(3, 3).getId();
        // A tick after interact lets the window open before the screen is read.
        String out = HostRun.run("interact " + id, "tick 1", "screen");
        assertTrue(out.contains("screen MercenaryScreen: Armed Guard"), out);
        // The button for the current mode is the inactive one, and a fresh hire is Following.
        assertTrue(out.contains("[Follow] (inactive)") && out.contains("Following"), out);
        // The owner gets an active Dismiss and no read-only marker.
        assertFalse(out.contains("[Dismiss] (inactive)") || out.contains("(read-only)"), out);

        // Wait here sets mode 1 and makes his current block, 3 64 3, his home.
        out = HostRun.run("click Wait here", "tick 1", "screen", "/armedmobs merc debug");
        assertTrue(out.contains("[Wait here] (inactive)") && out.contains("Waiting"), out);
        assertTrue(out.contains("mode 1,") && out.contains("home 3, 64, 3"), out);
        // Task cycles Farming to Animals, and one + makes Keep 7, so the keep target started at 6.
        out = HostRun.run("click Guard area", "tick 1", "click Work", "tick 1", "click Task: Farming", "tick 1",
                "click +", "tick 1", "screen");
        assertTrue(out.contains("Working") && out.contains("[Task: Animals]") && out.contains("Keep 7"), out);
        // The keep target stays within 2..64.
        for (int i = 0; i < 6; i++) HostRun.run("click -", "tick 1");
        out = HostRun.run("screen");
        // Six presses of - from 7 would reach 1; the screen shows 2 because the value stops at its
        // lower bound.
        assertTrue(out.contains("Keep 2"), out);
        // Task cycles Animals to Crafting, and schedule cycles Always, Day only, Night only. The
        // second schedule click presses the "Day only" label, which then reads Night only.
        out = HostRun.run("click Task: Animals", "tick 1", "click Always", "tick 1", "click Day only", "tick 1", "screen");
        // Crafting swaps the keep controls for the Recipes button, so + is no longer drawn.
        assertTrue(out.contains("[Task: Crafting]") && out.contains("[Recipes...]") && !out.contains("[+]"), out);
        assertTrue(out.contains("[Night only]"), out);
        out = HostRun.run("click Follow", "tick 1", "/armedmobs merc debug");
        // Follow goes back to mode 0 and clears home ("-") but keeps the task and schedule.
        assertTrue(out.contains("mode 0, task Crafting, schedule Night only") && out.contains("home -,"), out);
    }

    @Test
    void teammateCommandsButOwnerButtonsAndStrangersAreRefused() {
        // Unprefixed commands are Dev's. Bob founds faction Red and invites Dev, Dev joins, and
        // Bob hires a merc at 4 63 -4.
        HostRun.run("as Bob tick 1", "as Bob /faction create Red", "as Bob /faction invite Dev", "/faction join",
                "/armedmobs rep set Bob villagers 200", "/armedmobs merc give Bob villagers", "as Bob use 4 63 -4", "tick 2");
        Mob merc = M.mercOf("Bob");
        String out = HostRun.run("interact " + merc.getId(), "tick 1", "screen");
        // A teammate sees the team name in the title and a read-only window.
        assertTrue(out.contains("screen MercenaryScreen: Armed Guard | Red") && out.contains("(read-only)"), out);
        for (String button : new String[] {"Follow", "Link barrels", "Make villager", "Dismiss"}) {
            assertTrue(out.contains("[" + button + "] (inactive)"), out);
        }
        // Orders still work for a teammate: Guard area sets mode 2.
        out = HostRun.run("click Guard area", "tick 1", "/armedmobs merc debug");
        assertTrue(out.contains("mode 2,"), out);

        // Forged packets: the server checks the owner for dismissal and names.
        var client = HostRun.host.client;
        // The dismiss button id and a rename payload are sent straight to the server, past the
        // inactive buttons. The checks below show the merc alive, still on Bob's roster and still
        // named Armed Guard.
        client.gameMode.handleInventoryButtonClick(client.player.containerMenu.containerId, MercenaryMenu.BUTTON_DISMISS);
        Net.sendToServer(new MercRenamePayload(merc.getId(), "Turncoat"));
        out = HostRun.run("tick 1", "/armedmobs merc list Bob");
        assertTrue(merc.isAlive() && out.contains("Mercenaries of Bob: 1/15") && out.contains("  Armed Guard ("), out);

        // Carl is in no team with Bob and is refused at the first right-click.
        out = HostRun.run("as Carl interact " + merc.getId());
        assertTrue(out.contains("[Carl action bar] This mercenary serves Bob."), out);
    }

    @Test
    void nameBoxRenamesAndBlankRestoresTheDefault() {
        M.hire(3, 3);
        int id = M.merc(3, 3).getId();
        HostRun.run("interact " + id, "tick 1");
        // The name is padded with spaces; the roster shows it trimmed.
        M.type("  Sir Roderick ");
        String out = HostRun.run("close", "tick 1", "/armedmobs merc list Dev");
        assertTrue(out.contains("  Sir Roderick (lorvilor:guard, Villagers)"), out);
        HostRun.run("interact " + id, "tick 1");
        // A name of only a space counts as blank and brings back the default name.
        M.type(" ");
        out = HostRun.run("close", "tick 1", "/armedmobs merc list Dev");
        assertTrue(out.contains("  Armed Guard (lorvilor:guard, Villagers)"), out);
    }

    @Test
    void sneakClickLinksAndUnlinksContainers() {
        M.hire(3, 3);
        int id = M.merc(3, 3).getId();
        // The barrel at 5 64 5 is near his work point; the chest at 60 64 5 is far from it.
        // Pressing Link barrels closes the window and starts a 30-second link prompt.
        String out = HostRun.run("/setblock 5 64 5 minecraft:barrel", "/setblock 60 64 5 minecraft:chest",
                "interact " + id, "tick 1", "click Work", "tick 1", "click Link barrels", "screen");
        assertTrue(out.contains("[Mercenary] Sneak + right-click the barrel or chest for Armed Guard within 30 seconds."), out);
        assertFalse(out.contains("screen MercenaryScreen"), out);
        out = HostRun.run("sneak on", "use 5 64 5", "sneak off");
        // 1/5 is linked containers over the limit of five.
        assertTrue(out.contains("Armed Guard will use this container for his work (1/5)."), out);
        out = HostRun.run("interact " + id, "tick 1", "click Link barrels", "sneak on", "use 60 64 5", "sneak off");
        // A far container is still linked, with a warning.
        assertTrue(out.contains("Armed Guard will use this container, but it's far from his work point (2/5)."), out);
        out = HostRun.run("interact " + id, "tick 1", "screen");
        assertTrue(out.contains("Barrels: 2 / 5"), out);
        // Sneak-using a container that is already linked unlinks it, dropping the count back to 1.
        out = HostRun.run("click Link barrels", "sneak on", "use 5 64 5", "sneak off");
        assertTrue(out.contains("Armed Guard no longer uses this container (1/5)."), out);
        // After 30 seconds the sneak click is a plain one again.
        out = HostRun.run("interact " + id, "tick 1", "click Link barrels", "tick 601", "sneak on", "use 5 64 5", "sneak off");
        assertFalse(out.contains("this container"), out);
    }

    @Test
    void makeVillagerAndDismissAskSureFirst() {
        M.hire(3, 3);
        M.hire(-3, -3);
        int first = M.merc(3, 3).getId();
        Mob second = M.merc(-3, -3);
        // The first press only arms a Sure? confirm; nothing happens yet.
        String out = HostRun.run("interact " + first, "tick 1", "click Make villager", "tick 1", "screen");
        assertTrue(out.contains("[Sure?]") && !out.contains("lays down"), out);
        out = HostRun.run("click Sure?", "tick 1", "/armedmobs merc list Dev");
        // Confirming turns him into a villager that keeps his name, drops him from the roster to
        // 1/15, and drops his gear where he stood.
        assertTrue(out.contains("Armed Guard lays down his arms and settles down as a villager."), out);
        assertTrue(out.contains("Mercenaries of Dev: 1/15"), out);
        assertEquals("Armed Guard", HostRun.host.server.overworld().getEntitiesOfClass(Villager.class,
                new AABB(-1, 60, -1, 7, 68, 7)).get(0).getCustomName().getString());
        assertTrue(M.itemsNear(3, 3).contains("minecraft:bread x4"), M.itemsNear(3, 3).toString());

        // The confirmation runs out after 3 seconds.
        out = HostRun.run("interact " + second.getId(), "tick 1", "click Dismiss", "tick 61", "screen");
        assertTrue(out.contains("[Dismiss]") && !out.contains("[Sure?]") && second.isAlive(), out);
        // Arming and confirming within a tick dismisses him: roster 0/15, entity gone, gear left
        // near -3, -3.
        out = HostRun.run("click Dismiss", "tick 1", "click Sure?", "tick 1", "/armedmobs merc list Dev");
        assertTrue(out.contains("Armed Guard was dismissed and leaves you his gear."), out);
        assertTrue(out.contains("Mercenaries of Dev: 0/15") && !second.isAlive(), out);
        assertTrue(M.itemsNear(-3, -3).contains("minecraft:bread x4"), M.itemsNear(-3, -3).toString());
    }

    @Test
    void recipeEditorSetsAppliesResetsAndGoesBack() {
        M.hire(3, 3);
        int id = M.merc(3, 3).getId();
        // The three wheat are for the recipe grid. The task is clicked Farming to Animals to
        // Crafting so the Recipes button shows.
        String out = HostRun.run("/give Dev minecraft:wheat 3", "interact " + id, "tick 1", "click Work", "tick 1",
                "click Task: Farming", "tick 1", "click Task: Animals", "tick 1", "click Recipes...", "tick 1", "screen");
        assertTrue(out.contains("screen MercRecipesScreen: Recipes") && out.contains("Recipes - Armed Guard"), out);
        // With nothing changed, Apply can't be pressed.
        assertTrue(out.contains("[Apply] (inactive)"), out);

        // Wheat on the cursor: the first result slot, then three grid cells of the top row.
        out = HostRun.run("click minecraft:wheat", "slot 0", "slot 9", "slot 10", "slot 11", "tick 1", "screen");
        // Three wheat in the top row match bread, and the edit stays "Not applied" until Apply.
        assertTrue(out.contains("Not applied") && out.contains("minecraft:bread"), out);
        // Set stores the pattern in slot 1; Apply makes it active (1 active) and disables Apply
        // again.
        out = HostRun.run("click Set", "tick 1", "click Apply", "tick 1", "screen");
        assertTrue(out.contains("Slot 1: Bread with exactly this pattern. Press Apply to use it."), out);
        assertTrue(out.contains("Recipes applied (1 active). He works with them from now on."), out);
        assertTrue(out.contains("P 1") && out.contains("[Apply] (inactive)"), out);
        // A scroll changes the P value from 1 to 2 and marks the editor unapplied again.
        out = HostRun.run("scroll 0 1", "tick 1", "screen");
        assertTrue(out.contains("P 2") && out.contains("Not applied"), out);

        // After Clear the grid is empty, so Set finds no matching recipe.
        out = HostRun.run("click Clear", "tick 1", "click Set");
        assertTrue(out.contains("No crafting recipe matches this pattern."), out);
        // Reset goes back to the applied state: P 1 and nothing pending.
        out = HostRun.run("slot 0 right", "click Reset", "tick 1", "screen");
        assertTrue(out.contains("P 1") && !out.contains("Not applied"), out);

        // Leaving with a pending change asks Discard? first; confirming drops the change and
        // returns to the merc window.
        out = HostRun.run("slot 0 right", "tick 1", "click Back", "tick 1", "screen");
        assertTrue(out.contains("[Discard?]"), out);
        out = HostRun.run("click Discard?", "tick 1", "screen");
        assertTrue(out.contains("Recipe changes discarded (not applied).") && out.contains("screen MercenaryScreen"), out);
    }
}
