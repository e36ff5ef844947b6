/*
 * Starts the host with no optional mods, after placing a hand-edited factions.json and a pending
 * factions_migration.json in its config. Standard error is copied into LOG before boot so the load
 * warnings can be read afterwards. The tests check that bad entries are reported and left out
 * while the rest loads, that the migration is merged into factions.json and its file deleted, and
 * that lightning turns a plain villager into a witch but spares one fighting in a war.
 */
package dev.lorvilor.factions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lorvilor.HostRun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Factions with files an admin left before the start (and no optional mod): a hand-edited factions.json and a
 * pending factions_migration.json. A war mob is never converted (a villager of the hand-made faction).
 */
class FactionFileTest {
    /**
     * Receives every byte written to System.err from the boot on, for the warning checks.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    @BeforeAll
    static void boot() throws IOException {
        Path config = HostRun.fresh("faction-file").resolve("config/lorvilor");
        Files.createDirectories(config);
        JsonObject root;
        // The bundled default factions.json from the classpath is the base that gets edited.
        try (InputStream in = FactionFileTest.class.getResourceAsStream("/lorvilor/factions.json")) {
            root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject factions = root.getAsJsonObject("factions");
        // Four edits: an unknown entity, a hostile_to entry naming an unknown faction, a value
        // that isn't a faction object, and a valid new faction "hamlet" that is hostile to
        // illagers.
        factions.getAsJsonObject("villagers").getAsJsonArray("entities").add("minecraft:unicorn");
        factions.getAsJsonObject("undead").getAsJsonArray("hostile_to").add("dragons");
        factions.addProperty("broken", "not a faction");
        factions.add("hamlet", JsonParser.parseString("{\"name\": \"Hamlet\", \"spawns\": [{\"entity\": \"minecraft:villager\","
                + " \"spawn_weight\": 1}], \"leaders\": [{\"entity\": \"minecraft:villager\"}], \"hostile_to\": [\"illagers\"]}"));
        Files.writeString(config.resolve("factions.json"), root.toString());
        // The five-field caravan string maps to trader, guard, pack and time under piglins, as
        // pendingMigrationIsMergedAndDeleted checks; the four-field one is logged as left out.
        Files.writeString(config.resolve("factions_migration.json"), "{\"event_factions\": {\"battle\": [\"villagers\", \"hamlet\"]},"
                + " \"caravan_types\": [\"piglins;piglin;piglin_brute;mule;night\", \"dragons;a;b;c\"]}");
        PrintStream err = System.err;
        // Only write(int) is overridden. OutputStream's bulk write falls back to it byte by byte,
        // so every byte the PrintStream writes reaches both streams.
        System.setErr(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                LOG.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // The grandparent of config/lorvilor is the game dir target/run/faction-file. The empty
        // mod list means no optional mods, where null would mean all of them.
        HostRun.boot(config.getParent().getParent(), "");
    }

    @Test
    void handEditedFileReportsUnknownIdsAndLoadsTheRest() {
        String log = LOG.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Faction 'villagers' in factions.json: unknown entity 'minecraft:unicorn' in entities is left out."), log);
        assertTrue(log.contains("Faction 'undead' in factions.json: unknown faction 'dragons' in hostile_to."), log);
        assertTrue(log.contains("Faction 'broken' in factions.json: left out, it can't be read"), log);
        // The reputation listing shows which factions loaded: Hamlet and the edited ones appear,
        // while the unreadable "broken" entry does not.
        String out = HostRun.run("/armedmobs rep get Dev");
        assertTrue(out.contains("[Dev]   Villagers: 0"), out);
        assertTrue(out.contains("[Dev]   Undead: 0"), out);
        assertTrue(out.contains("[Dev]   Hamlet: 0"), out);
        // No Iron's Spells here: its mage factions stay out.
        assertFalse(out.contains("Solaryn"), out);
        assertFalse(out.contains("broken"), out);
        // The factions that raised warnings can still go to war.
        out = HostRun.run("/armedmobs war start undead villagers 1");
        assertTrue(out.contains("Battle #1: Undead vs Villagers"), out);
        HostRun.run("/armedmobs war stop");
    }

    @Test
    void pendingMigrationIsMergedAndDeleted() throws IOException {
        // The migration file is gone once its contents are in factions.json.
        assertFalse(Files.exists(HostRun.file("config/lorvilor/factions_migration.json")));
        JsonObject factions = JsonParser.parseString(Files.readString(HostRun.file("config/lorvilor/factions.json")))
                .getAsJsonObject().getAsJsonObject("factions");
        // Villagers gain the battle event from the migration's list, and undead, which isn't
        // listed, does not have it but keeps siege.
        assertTrue(factions.getAsJsonObject("villagers").get("events").toString().contains("\"battle\""));
        String undead = factions.getAsJsonObject("undead").get("events").toString();
        assertFalse(undead.contains("\"battle\""), undead);
        assertTrue(undead.contains("\"siege\""), undead);
        assertEquals("{\"trader\":\"piglin\",\"guard\":\"piglin_brute\",\"pack\":\"mule\",\"time\":\"night\"}",
                factions.getAsJsonObject("piglins").get("caravan").toString());
        assertTrue(LOG.toString(StandardCharsets.UTF_8).contains("Old caravan type 'dragons;a;b;c' is left out"));
        assertTrue(FactionRegistry.get("piglins").caravan().night());
    }

    @Test
    void lightningTurnsAVillagerIntoAWitchButNotAWarMob() {
        var level = HostRun.host.server.overworld();
        // A two-sided war between hamlet and illagers, plus one villager outside it at 30 64 30
        // for comparison.
        String out = HostRun.run("/armedmobs war start hamlet illagers 2", "/summon minecraft:villager 30 64 30");
        // Reads the war number from "Battle #N: Hamlet vs Illagers" so only that war's members are
        // picked and stopped.
        int war = Integer.parseInt(out.replaceAll("(?s).*Battle #(\\d+): Hamlet vs Illagers.*", "$1"));
        // The first villager within 96 blocks of the player whose faction membership belongs to
        // this war.
        Mob member = level.getEntitiesOfClass(Villager.class, HostRun.host.player.getBoundingBox().inflate(96),
                m -> Factions.member(m) != null && Factions.member(m).war() == war).get(0);
        // One bolt on the war villager and one on the plain villager, then two ticks for the
        // strikes to take effect.
        HostRun.run(String.format("/summon minecraft:lightning_bolt %.1f %.1f %.1f", member.getX(), member.getY(), member.getZ()),
                "/summon minecraft:lightning_bolt 30 64 30", "tick 2");
        // The war villager is hurt but still a villager, with no witch beside it. Exactly one
        // witch stands in the 8-block box around 30 64 30.
        assertTrue(member.isAlive());
        assertTrue(member.getHealth() < member.getMaxHealth());
        assertTrue(level.getEntitiesOfClass(Witch.class, member.getBoundingBox().inflate(4)).isEmpty());
        assertEquals(1, level.getEntitiesOfClass(Witch.class, new net.minecraft.world.phys.AABB(26, 60, 26, 34, 68, 34)).size());
        // Stops only this war, by its number.
        HostRun.run("/armedmobs war stop " + war);
    }
}
