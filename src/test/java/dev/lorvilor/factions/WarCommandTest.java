/*
 * Tests the war subcommands on a world that already holds wars. Before any test, a separate host
 * JVM on the same game dir starts two battles and a siege, stops war #3 and quits, and only then
 * does this JVM boot that dir. The test ordered first checks what survived the restart; the tests
 * without an order run after it and start and stop their own wars, so their ids keep rising past
 * the saved ones.
 */
package dev.lorvilor.factions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** `/armedmobs war ...`: each subcommand, its errors, and wars kept over a restart of the host. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WarCommandTest {
    /**
     * Everything the first host printed, kept for the test ordered first.
     */
    private static String firstRun;

    /** A first host in its own JVM starts and stops wars and quits; this JVM then boots the same game dir. */
    @BeforeAll
    static void bootAfterRestart() throws IOException, InterruptedException {
        // Made absolute so that the child process gets a full path to the same directory.
        Path dir = HostRun.fresh("war-command").toAbsolutePath();
        // Runs the host's main class with this JVM's java binary and classpath; its error stream
        // is discarded and its standard output is read below.
        Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath(), "-Dlorvilor.host.gamedir=" + dir, "host.Host")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Commands go in on standard input, one per line and ending with quit, so war #1 is the
        // battle, #2 the siege and #3 the second battle.
        first.getOutputStream().write(String.join("\n", "/armedmobs war start villagers illagers 2",
                "/armedmobs war declare undead", "/armedmobs war start piglins wither 2", "/armedmobs war stop 3", "quit", "")
                .getBytes(StandardCharsets.UTF_8));
        // Closing the stream marks the end of input for the child.
        first.getOutputStream().close();
        // readAllBytes returns only once the child closes its output, so the whole first run is
        // captured before the exit wait.
        firstRun = new String(first.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The first host must have quit within 60 seconds before this JVM boots the same dir.
        assertTrue(first.waitFor(60, TimeUnit.SECONDS));
        HostRun.boot(dir, null);
    }

    /** The classpath this test runs on (a launcher may hold it in its own class loader). */
    private static String classpath() {
        // Starts from java.class.path and adds each URL of this class's loader when that loader is
        // a URLClassLoader.
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        if (WarCommandTest.class.getClassLoader() instanceof URLClassLoader loader) {
            // url.getPath() gives the file path part of each URL, joined with the platform's path
            // separator.
            for (URL url : loader.getURLs()) path.append(File.pathSeparator).append(url.getPath());
        }
        return path.toString();
    }

    @Test
    @Order(1)
    void warsSurviveRestartWithTheirIds() {
        assertTrue(firstRun.contains("War #3 stopped."), firstRun);
        // The wars are saved in this file under the world's data folder.
        assertTrue(new File(HostRun.file("world/data/lorvilor_wars.dat").toString()).isFile());
        String out = HostRun.run("/armedmobs war status");
        assertTrue(out.contains("#1 battle: Villagers vs Illagers, running"), out);
        // The declared siege is Dev against Undead and has not yet reached its first wave.
        assertTrue(out.contains("#2 siege: Dev vs Undead, wave 0/5"), out);
        // War #3 was stopped before the first host quit, so it must not come back.
        assertFalse(out.contains("#3 "), out);
        // The stopped war's id stays used.
        out = HostRun.run("/armedmobs war start piglins wither 1");
        // With ids 1 to 3 taken, the new battle is numbered 4.
        assertTrue(out.contains("Battle #4: Piglins vs Wither"), out);
        HostRun.run("/armedmobs war stop 4");
    }

    @Test
    void startSpawnsBothSidesAndStatusListsIt() {
        String out = HostRun.run("/armedmobs war start illagers villagers 3");
        assertTrue(out.contains("[Dev title] ⚔ FACTION WAR ⚔"), out);
        // Keeps only the id from the start message.
        int id = Integer.parseInt(out.replaceAll("(?s).*Battle #(\\d+): Illagers vs Villagers.*", "$1"));
        long members = HostRun.host.server.overworld().getEntitiesOfClass(Mob.class,
                HostRun.host.player.getBoundingBox().inflate(96), m -> Factions.member(m) != null && Factions.member(m).war() == id).size();
        // Three mobs per side make six members of this war within 96 blocks.
        assertEquals(6, members);
        assertTrue(HostRun.run("/armedmobs war status " + id).contains("#" + id + " battle: Illagers vs Villagers, running"));
        HostRun.run("/armedmobs war stop " + id);
    }

    @Test
    void declareStartsASiegeWithCommanderAndWaves() {
        String out = HostRun.run("/armedmobs war declare illagers");
        assertTrue(out.contains("[Dev title] ⚔ SIEGE ⚔"), out);
        assertTrue(out.contains("<Commander> Commander reporting."), out);
        int id = Integer.parseInt(out.replaceAll("(?s).*Siege #(\\d+): Dev vs Illagers.*", "$1"));
        // Exactly one villager within 8 blocks is the siege commander.
        assertEquals(1, HostRun.host.server.overworld().getEntitiesOfClass(Villager.class,
                HostRun.host.player.getBoundingBox().inflate(8), SiegeManager::isCommander).size());
        // After 600 ticks (30 seconds) the first wave, Scouts, has begun and the status lists its
        // members.
        out = HostRun.run("tick 600", "/armedmobs war status " + id);
        assertTrue(out.contains("[Dev title] Wave 1/5: Scouts"), out);
        assertTrue(out.contains("#" + id + " siege: Dev vs Illagers, wave 1/5"), out);
        assertTrue(out.contains("  Scout "), out);
        HostRun.run("/armedmobs war stop " + id);
    }

    @Test
    void stopEndsOneWarOrAll() {
        String out = HostRun.run("/armedmobs war start undead piglins 1");
        int id = Integer.parseInt(out.replaceAll("(?s).*Battle #(\\d+).*", "$1"));
        out = HostRun.run("/armedmobs war stop " + id, "/armedmobs war status " + id);
        assertTrue(out.contains("The battle between Undead and Piglins was called off."), out);
        assertTrue(out.contains("War #" + id + " stopped."), out);
        assertTrue(out.contains("No war #" + id + "."), out);
        // A battle is started again so that the bare stop has at least one war to stop; "wars?"
        // matches one war or more.
        out = HostRun.run("/armedmobs war start undead piglins 1", "/armedmobs war stop", "/armedmobs war status");
        assertTrue(out.matches("(?s).*Stopped \\d+ wars?\\..*"), out);
        assertTrue(out.contains("No wars."), out);
    }

    @Test
    void wrongIdsAndFactionsAreRefused() {
        // Each command fails for its own reason: unknown factions, an unused id, a count below the
        // minimum of 1, and a stop run as Guest, who is not an operator.
        String out = HostRun.run("/armedmobs war start foo illagers", "/armedmobs war declare bar",
                "/armedmobs war stop 99", "/armedmobs war start villagers illagers 0", "as Guest /armedmobs war stop");
        // The refusal lists the known faction ids, beginning with villagers and iron_watch.
        assertTrue(out.contains("[Dev] Unknown faction 'foo'. Known: villagers, iron_watch"), out);
        assertTrue(out.contains("[Dev] Unknown faction 'bar'."), out);
        assertTrue(out.contains("[Dev] No war #99."), out);
        assertTrue(out.contains("Integer must not be less than 1"), out);
        // No stop went through, not even Guest's.
        assertFalse(out.contains("Stopped"), out);
    }
}
