/*
 * Boots a game dir left by the predecessor mod, whose id is LegacyMigration.OLD_ID, and checks
 * that its settings and world data are taken over. The setup writes an old config folder and old
 * world data files, plus one new-named data file that must not be overwritten. The tests then
 * compare the new config files, the import report, station naming, and the renaming of entity tags
 * when an entity joins.
 */
package dev.lorvilor.r;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.lorvilor.HostRun;
import dev.lorvilor.migration.LegacyMigration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A game dir left by the predecessor (mod id LegacyMigration.OLD_ID): its config folder and world data. */
class LegacyTakeoverTest {
    private static final String OLD = LegacyMigration.OLD_ID;
    /**
     * Three raw bytes, not NBT, so any copy over this file would change them.
     */
    private static final byte[] KEPT = {1, 2, 3};

    @BeforeAll
    static void boot() throws IOException {
        Path dir = HostRun.fresh("r-legacy");
        Path old = Files.createDirectories(dir.resolve("config/" + OLD));
        // %1$s puts the old id into the extra mob list, so the import must rename that entry to
        // lorvilor:guard.
        Files.writeString(old.resolve("common.toml"), """
                [resupply]
                enabled = false
                interval_seconds = 150
                [extra_mobs]
                entities = ["%1$s:guard", "minecraft:husk"]
                [iron_spells.spawn]
                extra_mob_mage_chance = 0.2
                [diplomacy.mercenaries]
                start_magazines = 3
                [coins]
                enabled = false
                [faction_wars]
                config_version = 3
                """.formatted(OLD));
        // gear_score must be carried over and other.kept dropped.
        Files.writeString(old.resolve("client.toml"), "[gear_score]\ndisplay = \"OFF\"\noffset_x = 12\n[other]\nkept = 1\n");
        Files.createDirectories(old.resolve("custom"));
        // Both the id and the folder path in this JSON name the old id. Both are checked after the
        // rewrite.
        Files.writeString(old.resolve("custom/ids.json"), "{\"id\": \"" + OLD + ":guard\", \"see\": \"config/" + OLD + "/\"}");

        Path data = Files.createDirectories(dir.resolve("world/data"));
        CompoundTag stations = new CompoundTag();
        stations.putInt("NextIndex", 1);
        CompoundTag alpha = new CompoundTag();
        // The position is stored as BlockPos.asLong.
        alpha.putLong("Pos", new BlockPos(0, 64, 90).asLong());
        alpha.putString("Name", "Alpha");
        ListTag list = new ListTag();
        list.add(alpha);
        stations.put("Stations", list);
        CompoundTag root = new CompoundTag();
        // Saved-data files keep their content under a "data" tag, which this mirrors.
        root.put("data", stations);
        // NextIndex 1 with Alpha taken means the next new station should be the second name.
        NbtIo.writeCompressed(root, data.resolve(OLD + "_stations.dat"));
        NbtIo.writeCompressed(new CompoundTag(), data.resolve(OLD + "_other.dat"));
        // A new-named file written before the boot, so the old OLD_other.dat must not replace it.
        Files.write(data.resolve("lorvilor_other.dat"), KEPT);
        HostRun.boot(dir, "");
    }

    @Test
    void oldSettingsAreImportedIntoTheNewFiles() throws IOException {
        try (CommentedFileConfig guns = ConfigMigrationTest.read("guns.toml");
             CommentedFileConfig magic = ConfigMigrationTest.read("magic.toml");
             CommentedFileConfig common = ConfigMigrationTest.read("common.toml");
             CommentedFileConfig client = ConfigMigrationTest.read("client.toml")) {
            // The one extra mob list feeds both guns.toml and magic.toml.
            assertEquals(List.of("lorvilor:guard", "minecraft:husk"), guns.get("extra_mobs.entities"));
            // The old resupply.enabled = false is checked as resupply.extra_mobs in the new guns
            // file.
            assertEquals(false, guns.get("resupply.extra_mobs"));
            assertEquals(150, guns.<Integer>get("resupply.interval_seconds"));
            assertEquals(3, guns.<Integer>get("mercenaries.start_magazines"));
            assertEquals(0.2, magic.<Double>get("extra_mobs.mage_chance"));
            assertEquals(List.of("lorvilor:guard", "minecraft:husk"), magic.get("extra_mobs.entities"));
            assertEquals(false, common.get("coins.enabled"));
            // The old config_version is dropped, not copied.
            assertFalse(common.contains("faction_wars.config_version"));
            assertEquals("OFF", client.get("gear_score.display"));
            assertEquals(12, client.<Integer>get("gear_score.offset_x"));
            assertFalse(client.contains("other.kept"));
        }
        assertEquals("{\"id\": \"lorvilor:guard\", \"see\": \"config/lorvilor/\"}",
                Files.readString(HostRun.file("config/lorvilor/custom/ids.json")));
        // The import report must list the copied JSON file.
        assertTrue(Files.readString(HostRun.file("config/lorvilor/imported_from_" + OLD + ".txt")).contains("file custom/ids.json"));
        // The old folder is left in place after the copy.
        assertTrue(Files.exists(HostRun.file("config/" + OLD + "/common.toml")));
        String screen = HostRun.run("screen");
        assertTrue(screen.contains("Your settings from ") && screen.contains(" were taken over"), screen);
    }

    @Test
    void oldWorldDataIsCopiedWithoutOverwriting() throws IOException {
        // Still the KEPT bytes, so the copy skipped a target that already existed.
        assertArrayEquals(KEPT, Files.readAllBytes(HostRun.file("world/data/lorvilor_other.dat")));
        // The stations carry on: Alpha is taken, so the next bell is Bravo.
        String out = HostRun.run("/tp Dev 0 64 60", "/summon lorvilor:guard 0 64 62", "as Bob sneak off",
                "/give Bob minecraft:bell", "as Bob use 0 63 64");
        assertTrue(out.contains("[Dev] <Guard> Station Bravo is online."), out);
    }

    @Test
    void oldEntityDataIsRenamedWhenTheEntityJoins() {
        Zombie zombie = EntityType.ZOMBIE.create(R.level());
        zombie.moveTo(0, 64, -60);
        // Both old key forms are tested: with a colon ("OLD:loadout") and with an underscore
        // ("OLD_owner").
        zombie.getPersistentData().putString(OLD + ":loadout", "gun");
        zombie.getPersistentData().putString(OLD + "_owner", OLD + ":guard");
        R.level().addFreshEntity(zombie);
        CompoundTag data = zombie.getPersistentData();
        assertEquals("gun", data.getString("lorvilor:loadout"));
        // The value is renamed too, from OLD:guard to lorvilor:guard, not just the key.
        assertEquals("lorvilor:guard", data.getString("lorvilor_owner"));
        // The old keys are removed, not left beside the new ones.
        assertFalse(data.contains(OLD + ":loadout") || data.contains(OLD + "_owner"));
    }
}
