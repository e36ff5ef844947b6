/*
 * Boots a host in dedicated mode and checks that the Faction Wars welcome notice reaches the
 * operator Dev exactly once, at the first login, and is not sent again on a second login event or
 * shown to the player Bob.
 */
package dev.lorvilor.factions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.lorvilor.HostRun;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** On a dedicated server an operator is told once that Faction Wars is on; a plain player is not. */
class FactionWarsNoticeTest {
    private static final String NOTICE = "] Welcome! Faction Wars is on";

    @BeforeAll
    static void boot() {
        // The property is set before boot so that the host starts in dedicated mode.
        System.setProperty("lorvilor.host.dedicated", "true");
        HostRun.boot("fw-notice", "");
    }

    private static long count(String out, String player) {
        // Counts printed lines that start with one player's "[Name] " prefix and carry the notice.
        return out.lines().filter(l -> l.startsWith(player) && l.contains(NOTICE)).count();
    }

    @Test
    void operatorIsToldOnce() {
        assertEquals(1, count(HostRun.printed(), "[Dev] "), HostRun.printed());
        // A second login event posted for Dev must not bring the notice back.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(HostRun.host.player));
        String out = HostRun.run("as Bob tick 1");
        assertEquals(0, count(out, "[Dev] "), out);
        assertEquals(0, count(out, "[Bob] "), out);
    }
}
