/*
 * Boots one host in a fresh game directory and checks faction loading end to end: the
 * factions.json a first run writes, each faction's starting reputation, the faction given to
 * summoned mobs, banner textures on the client side, and the banners and leader gear of a built
 * settlement. All three tests share that one host and its world, so the settlement test builds on
 * ground the earlier tests may already have used.
 */
package dev.lorvilor.factions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.lorvilor.HostRun;
import dev.lorvilor.client.BannerPaintings;
import dev.lorvilor.platform.ItemData;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.entity.BannerBlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Factions from a fresh game dir: the default factions.json, and the faction banners built from it. */
class FactionLoadTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("faction-load", null);
    }

    @Test
    void freshRunWritesTheDefaultsAndUsesThem() throws IOException {
        // The file is read straight from the game directory after boot, so this covers that a
        // fresh run wrote it; its top-level "factions" object holds one entry per faction.
        var factions = JsonParser.parseString(Files.readString(HostRun.file("config/lorvilor/factions.json")))
                .getAsJsonObject().getAsJsonObject("factions");
        // Eighteen entries are written, while the loop below checks only thirteen of them by name.
        assertEquals(18, factions.size());
        String out = HostRun.run("/armedmobs rep get Dev");
        for (String name : new String[] {"Villagers", "Iron Watch", "Illagers", "Raven Clan", "Undead", "Plague Choir",
                "Piglins", "Bastion Legion", "Wither", "Black Forge", "Solaryn", "Nytheris", "Drakaryn"}) {
            // Each listed faction starts at 0 and Neutral for a new player; the three spaces match
            // the indented listing under the player's name.
            assertTrue(out.contains("[Dev]   " + name + ": 0 (Neutral)"), out);
        }
        out = HostRun.run("/armedmobs settlement create village illagers");
        // The first settlement in this world is numbered 1, and its line names the chosen faction.
        assertTrue(out.contains("Building village #1 (Illagers,"), out);
        // A mob's home faction, by its listed id or (the phantom) only through the #minecraft:undead tag.
        out = HostRun.run("/summon minecraft:pillager 5 64 -20", "/summon minecraft:phantom 3 70 -20", "/summon minecraft:cow 3 64 -20");
        // A pillager can land in any of three factions, so the pattern accepts each of them; (?s)
        // lets .* span the many output lines.
        assertTrue(out.matches("(?s).*Summoned new Pillager \\| (Illagers|Woodland Covenant|Raven Clan) .*"), out);
        assertTrue(out.matches("(?s).*Summoned new Phantom \\| (Undead|Grave Legion|Plague Choir) .*"), out);
        // A cow belongs to no faction, so its summon line goes straight to "(id" with no " |
        // faction" part.
        assertTrue(out.contains("Summoned new Cow (id"), out);
    }

    @Test
    void bannerPaintingsReachTheClientOnLogin() {
        // Textures are looked up by the lower-case faction id; a non-null result means this
        // faction has a banner painting on the client.
        assertNotNull(BannerPaintings.texture("villagers"));
        assertNotNull(BannerPaintings.texture("drakaryn"));
        // The illagers have no banner of their own (they carry the ominous one).
        assertNull(BannerPaintings.texture("illagers"));
    }

    @Test
    void settlementAndItsLeaderCarryTheFactionBanner() {
        // The player is moved to fresh ground before the settlement is created there; 1800 ticks
        // (90 seconds at 20 ticks a second) give it time to finish building.
        String out = HostRun.run("/tp Dev 400 64 400", "/armedmobs settlement create village piglins", "tick 1800");
        assertTrue(out.matches("(?s).*Settlement #\\d is finished.*"), out);
        var level = HostRun.host.server.overworld();
        int marked = 0;
        // Scans a 121 by 16 by 121 block box around the teleport target and counts banner block
        // entities whose faction mark is "piglins#deco".
        for (BlockPos pos : BlockPos.betweenClosed(340, 60, 380, 460, 75, 500)) {
            if (level.getBlockEntity(pos) instanceof BannerBlockEntity banner && "piglins#deco".equals(ItemData.bannerFaction(banner))) marked++;
        }
        assertTrue(marked > 0);
        // Searches 128 blocks around the player for mobs whose head item maps back to the piglins
        // faction; == needs factionOf to return the same instance the registry holds, and exactly
        // one such mob, the leader, is expected.
        var leaders = level.getEntitiesOfClass(Mob.class, HostRun.host.player.getBoundingBox().inflate(128),
                m -> FactionBanners.factionOf(m.getItemBySlot(EquipmentSlot.HEAD)) == FactionRegistry.get("piglins"));
        assertEquals(1, leaders.size());
    }
}
