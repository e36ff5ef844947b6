/*
 * Runs ordered /faction scenarios with the players Dev and Bob: team creation, invites, renames,
 * colors, leadership transfer, kicks and disbanding, each with its refusals. A second test shows
 * that teammates share one reputation ledger and cannot hurt each other. The first test ends with
 * no team left, and the second relies on that to show that strangers still hurt each other. Output
 * from both players is gathered in one text, each line prefixed with the player's name, and
 * checked with contains.
 */
package dev.lorvilor.q;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The /faction commands with two players, their refusals, shared reputation and no friendly fire. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TeamsTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("q-teams", "");
        HostRun.run("as Bob /faction");
    }

    @Test
    @Order(1)
    void factionCommandsWithTwoPlayers() {
        // "X" has 1 character, below the minimum of 2. "red wolves" clashes with "Red Wolves"
        // regardless of case, and Bob cannot invite because he leads no team.
        String out = HostRun.run("/faction", "/faction create X", "/faction create Red Wolves", "as Bob /faction create red wolves",
                "as Bob /faction invite Dev", "/faction invite Bob", "as Bob /faction join", "/faction", "/faction list");
        assertTrue(out.contains("[Dev] You are not in a team. Found one with /faction create <name>."), out);
        assertTrue(out.contains("[Dev] Team names need 2 to 24 characters."), out);
        assertTrue(out.contains("[Bob] There is already a team called Red Wolves."), out);
        assertTrue(out.contains("[Bob] Only the leader of a team can invite."), out);
        assertTrue(out.contains("[Bob] Dev invites you to the team Red Wolves. [Join]"), out);
        // Bob's join is echoed in team chat to Dev under the team's name.
        assertTrue(out.contains("[Dev] [Red Wolves] Bob: /faction join"), out);
        // The member order is not fixed, so either order is accepted.
        assertTrue(out.contains(" Members (2): Dev (leader), Bob") || out.contains(" Members (2): Bob, Dev (leader)"), out);
        assertTrue(out.contains("[Dev]   Red Wolves (2 members)"), out);

        // Bob renames before he leads, the color "nocolor" is unknown, and once leadership goes to
        // Bob, Dev can no longer kick. Bob then removes Dev, and Dev has no invitation to join
        // with.
        out = HostRun.run("as Bob /faction rename Blue", "/faction rename Blue Hawks", "/faction color #12AB34", "/faction color nocolor",
                "/faction transfer Bob", "/faction kick Bob", "as Bob /faction kick Dev", "/faction join");
        assertTrue(out.contains("[Bob] Only the leader can rename the team."), out);
        assertTrue(out.contains("[Bob] [Red Wolves] Dev: /faction rename Blue Hawks"), out);
        assertTrue(out.contains("[Dev] Team color changed."), out);
        assertTrue(out.contains("[Dev] Unknown color. Use a color name (aqua, gold, red ...) or a hex code like #FF8800."), out);
        assertTrue(out.contains("[Dev] Bob now leads the team."), out);
        assertTrue(out.contains("[Dev] Only the leader of a team can kick."), out);
        assertTrue(out.contains("[Dev] You were removed from the team Blue Hawks. You have your own reputation back."), out);
        assertTrue(out.contains("[Dev] You have no open invitation (they expire after 5 minutes)."), out);

        // Disbanding asks for confirmation first, and afterwards Bob belongs to no team.
        out = HostRun.run("as Bob /faction disband", "as Bob /faction disband confirm", "as Bob /faction leave");
        assertTrue(out.contains("[Bob] This disbands your team for everyone. Type /faction disband confirm."), out);
        assertTrue(out.contains("[Bob] The team was disbanded. Everyone has their own reputation back."), out);
        assertTrue(out.contains("[Bob] You are not in a team."), out);
    }

    @Test
    @Order(2)
    void teammatesShareReputationAndCannotHurtEachOther() {
        // With no team left from the first test, this sets Dev's own Illager reputation.
        HostRun.run("/armedmobs rep set Dev illagers 150", "tick 1");
        float health = HostRun.host.player.getHealth();
        HostRun.run("as Bob attack @p[name=Dev]");
        assertTrue(HostRun.host.player.getHealth() < health, "strangers hurt each other");

        // Once Bob joins, reading his ledger shows the team's values, Dev's 150 included.
        String out = HostRun.run("/faction create Pack", "/faction invite Bob", "as Bob /faction join", "tick 20",
                "/armedmobs rep get Bob");
        assertTrue(out.contains("[Dev] Reputation of Bob:\n[Dev]   Villagers: 0 (Neutral)"), out);
        assertTrue(out.contains("  Illagers: 150 (Friendly)"), out);
        // A change made on Bob is announced to every member of the team.
        out = HostRun.run("/armedmobs rep set Bob undead -150");
        assertTrue(out.contains("[Bob] [Reputation] Undead now consider your team Hostile.")
                && out.contains("[Dev] [Reputation] Undead now consider your team Hostile."), out);

        health = HostRun.host.player.getHealth();
        HostRun.run("as Bob attack @p[name=Dev]");
        assertEquals(health, HostRun.host.player.getHealth());
        // Leaving gives Bob his own ledger back, where the Illagers stand at 0.
        assertTrue(HostRun.run("as Bob /faction leave", "/armedmobs rep get Bob").contains("  Illagers: 0 (Neutral)"));
    }
}
