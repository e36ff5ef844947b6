package dev.lorvilor.q;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With FTB Teams installed, its party is the team; the own team commands step aside. */
class FtbTeamsTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("q-ftbteams", "ftbteams");
    }

    @Test
    void ftbPartyIsTheTeam() throws InterruptedException {
        String out = HostRun.run("/faction create Foo", "/faction list", "/ftbteams party create Crew", "as Bob /ftbteams party join Crew");
        assertTrue(out.contains("[Dev] This server uses FTB Teams for player factions: manage your party with /ftbteams."), out);
        assertTrue(out.contains("[Dev] This server uses FTB Teams: see /ftbteams."), out);
        // The mod asks FTB Teams at most once every two seconds per player.
        Thread.sleep(2100);
        out = HostRun.run("as Bob /faction", "/armedmobs rep set Dev illagers 150", "/armedmobs rep get Bob");
        assertTrue(out.contains("[Bob] Team Crew (FTB Teams)\n Members (2): ") && out.contains("Dev (leader)"), out);
        assertTrue(out.contains("[Bob] [Reputation] Illagers now see your team as Friendly."), out);
        assertTrue(out.contains("  Illagers: 150 (Friendly)"), out);
    }
}
