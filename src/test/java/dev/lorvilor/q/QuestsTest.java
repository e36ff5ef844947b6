/*
 * Runs the lord's quest board through ordered tests on one village: a bounty and a delivery are
 * accepted and paid, a Wanted leader's camp is built near Dev, and the leader is killed and his
 * poster turned in. Afterwards the log fills to three, one quest is abandoned from the journal,
 * and at hatred the lord refuses to talk. State carries from test to test, including the village,
 * the sword in hand, reputation rising with each reward, the accepted quests and the game time.
 * Windows are opened by sending the lord interaction and clicks as commands, and results are read
 * from the drawn screen text.
 */
package dev.lorvilor.q;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The lord's quest board, bounty kills, deliveries, the wanted camp and its poster, the journal. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestsTest {
    @BeforeAll
    static void boot() {
        // No optional mods: nothing is handed out at login, so a given sword lands in the held slot.
        HostRun.boot("q-quests", "");
        // Q.village also leaves Dev standing next to the lord, where Q.board can reach him.
        Q.village();
        HostRun.run("/give Dev minecraft:netherite_sword", "tick 1");
    }

    @Test
    @Order(1)
    void bountyAndDeliveryArePaidInCoinsAndReputation() {
        // The board is read before anything is accepted, so the delivery's ware and count can be
        // noted for later.
        String board = Q.board();
        assertTrue(board.contains("New work in 7 days."), board);
        assertTrue(board.contains("Slay 7 Illagers"), board);
        String ware = Q.find(board, "item \\d+,\\d+ (\\S+)\ntext \\d+,\\d+ Delivery: ");
        int count = Integer.parseInt(Q.find(board, "Delivery: (\\d+) "));

        // Q.offer counts the [Accept] buttons up to the row titled "Bounty:", giving the button
        // number to click.
        String accepted = HostRun.run("click Accept #" + Q.offer(board, "Bounty:"));
        assertTrue(accepted.contains("Slay 7 of them and come back to me."), accepted);
        // The screen is drawn again, because accepting the bounty can change which button number
        // the delivery row has.
        board = HostRun.run("screen");
        HostRun.run("click Accept #" + Q.offer(board, "Delivery:"), "close");

        // Away from the village, where the guards would take the kills.
        HostRun.run("/tp 0 64 -300");
        StringBuilder kills = new StringBuilder();
        // Up to 12 pillagers are summoned one after another, stopping once the bounty reports it
        // is done after 7 kills.
        for (int i = 0; i < 12 && !kills.toString().contains("[Bounty] Done!"); i++) {
            HostRun.run("/summon minecraft:pillager 2 64 -300");
            kills.append(Q.kill("@e[type=minecraft:pillager,sort=nearest]"));
        }
        assertTrue(kills.toString().contains("[Dev action bar] Bounty: 1/7 Illagers"), kills.toString());
        assertTrue(kills.toString().contains("[Bounty] Done! 7 Illagers slain. Return to the lord of Village #1 (X 0, Z 41)."),
                kills.toString());

        // Dev returns next to the lord, since the board only opens from there.
        HostRun.run("/tp 0 64 38");
        board = Q.board();
        assertTrue(board.contains("Done: 7/7 Illagers slain"), board);
        assertTrue(board.contains("Bring " + count + "x"), board);
        String paid = HostRun.run("click Turn in");
        assertTrue(paid.contains("Fine work. The roads are safer now. Your reward: 2 Elder Sigils, 2 Sovereigns, +20 reputation."), paid);

        // Exactly the noted ware and count are given, which is what makes [Turn in] appear on the
        // delivery row.
        HostRun.run("/give Dev " + ware + " " + count);
        board = Q.board();
        assertTrue(board.contains("[Turn in]"), board);
        String delivered = HostRun.run("click Turn in", "screen");
        assertTrue(delivered.contains("Just what we needed. Your reward: "), delivered);
        assertFalse(delivered.contains("Delivery:"), delivered);
        // The bounty paid +20, so reaching 35 means the delivery added 15.
        assertTrue(HostRun.run("/armedmobs rep get Dev").contains("Villagers: 35 (Neutral)"));
        HostRun.run("close");
    }

    @Test
    @Order(2)
    void wantedLeaderCampsAtANewOutpostAndHisPosterCompletesTheQuest() {
        String board = Q.board();
        // The leader's name is read from the offer, so the later messages and the kill selector
        // can use it.
        String leader = Q.find(board, "Wanted: ([^\n]+)");
        String accepted = HostRun.run("click Accept #" + Q.offer(board, "Wanted:"), "close");
        // The outpost coordinates come from the acceptance message and may be negative.
        int x = Integer.parseInt(Q.find(accepted, "outpost near X (-?\\d+)"));
        int z = Integer.parseInt(Q.find(accepted, "outpost near X -?\\d+, Z (-?\\d+)"));

        // No outpost stands there: once Dev is within 96 blocks one is built at the spot (the stand-in's has no blocks).
        String far = HostRun.run("tick 40", "screen");
        assertFalse(far.contains("[Wanted]"), far);
        // With the quest active, the drawn text must include a line with a distance in metres,
        // here called the compass.
        assertTrue(far.matches("(?s).*\ntext \\d+,\\d+ [^\n]*\\d+m[^\n]*\n.*"), "compass: " + far);
        // Standing 40 blocks west of the spot is within the 96 blocks that make the camp appear.
        String found = HostRun.run("/tp " + (x - 40) + " 64 " + z, "tick 40");
        assertTrue(found.contains("[Wanted] You found the camp of " + leader + "!"), found);
        // Only mobs tagged lorvilor:wanted within 40 blocks of the camp are counted, and the
        // leader and his gang must make at least 3.
        long gang = HostRun.host.server.overworld().getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                new net.minecraft.world.phys.AABB(x - 40, 50, z - 40, x + 40, 80, z + 40),
                m -> m.getPersistentData().contains("lorvilor:wanted")).size();
        assertTrue(gang >= 3, "leader and gang: " + gang);

        String slain = Q.kill("@e[name=\"" + leader + "\",sort=nearest]");
        assertTrue(slain.contains("[Wanted] " + leader + " is dead!"), slain);
        // Dev walks onto the dropped poster (the gang's gear lies about too).
        var poster = HostRun.host.server.overworld().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(x - 60, 40, z - 60, x + 60, 90, z + 60),
                e -> e.getItem().is(dev.lorvilor.item.ModItems.WANTED_POSTER.get())).get(0);
        // Standing on the poster for 20 ticks picks it up, and Dev then returns to the lord.
        HostRun.run("/tp " + poster.getX() + " " + poster.getY() + " " + poster.getZ(), "tick 20", "/tp 0 64 38");
        String done = HostRun.run(Q.LORD, "click Quests", "click Turn in");
        assertTrue(done.contains("So " + leader + " is dead. You have my gratitude. Your reward: 7 Elder Sigils, 5 Sovereigns, +40 reputation."),
                done);
        HostRun.run("close");
    }

    @Test
    @Order(3)
    void fullLogAbandonFromTheJournalAndHatredRefuse() {
        // A week later the lord has three new offers; taking them fills the log.
        HostRun.run("/time add 168000");
        // Each round opens the board and takes the top offer, three times in all.
        for (int i = 0; i < 3; i++) HostRun.run(Q.LORD, "click Quests", "click Accept #1");
        String full = HostRun.run("screen");
        assertTrue(full.contains("Your quest log is full (3/3)."), full);
        assertFalse(full.contains("[Accept]"), full);

        // The journal is reached from the inventory's Quests tab, and abandoning needs the second
        // click on "Sure?".
        String journal = HostRun.run("close", "tick 20", "inventory", "click Quests 3/3", "click Abandon", "click Sure?");
        assertTrue(journal.contains("[Dev action bar] Quest abandoned: "), journal);
        // The tab label now shows one quest fewer.
        assertTrue(HostRun.run("close", "tick 20", "inventory", "screen").contains("Quests 2/3"));
        HostRun.run("close");

        HostRun.run("/armedmobs rep set Dev villagers -600");
        String refused = HostRun.run(Q.LORD);
        assertTrue(refused.contains("[Dev action bar] The lord won't talk to you. The Villagers hate you."), refused);
        // The refusal must come without the lord's window opening at all.
        assertEquals(-1, refused.indexOf("screen LordScreen"));
    }
}
