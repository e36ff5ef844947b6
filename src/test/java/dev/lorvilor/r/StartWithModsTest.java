/*
 * Boots with a null mod argument. The tests expect the gun, magic and medieval configs and a
 * Patchouli guide book, so this boot brings those mods in. It checks the config files and the
 * creative tab, the entities.txt marks, editing of the extra mob lists, the debug and guard
 * commands, the guide book on login, and the gun drops of faction war guards from Guard Villagers.
 * Tests share one world, so each uses its own coordinates.
 */
package dev.lorvilor.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.factions.WarMember;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.weapons.Guns;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start-up and the admin commands with every optional mod installed (Patchouli too). */
class StartWithModsTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("r-mods", null);
    }

    @Test
    void everyConfigIsWrittenAndTheItemsAndTabAreRegistered() {
        for (String file : List.of("common", "guns", "magic", "medieval")) {
            assertTrue(Files.exists(HostRun.file("config/lorvilor/" + file + ".toml")), file);
        }
        List<String> ids = List.of("lorvilor:mercenary_contract", "lorvilor:wanted_poster", "lorvilor:guard_spawn_egg");
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse("lorvilor:main"));
        // buildContents fills the display list that getDisplayItems returns. The true argument
        // allows operator-only items.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(R.level().registryAccess(), true));
        // An exact list equality, so the tab must hold these three items in this order and nothing
        // more.
        assertEquals(ids, tab.getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList());
        String out = HostRun.run("/give Dev lorvilor:guard_spawn_egg");
        assertTrue(out.contains("Gave 1 [Armed Guard Spawn Egg] to Dev"), out);
    }

    @Test
    void entitiesTxtMarksWhichMobsTheAiCanMove() throws IOException {
        List<String> lines = Files.readAllLines(HostRun.file("config/lorvilor/entities.txt"));
        // The mark after each id lists what the mob can use. A zombie gets the AI plus guns and
        // magic.
        assertTrue(lines.stream().anyMatch(l -> l.matches("\"minecraft:zombie\",\\s+# AI, guns, magic")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.matches("\"minecraft:shulker\",\\s+# EQUIP ONLY")), lines.toString());
        // Item entities and Guard Villagers guards must not be listed at all.
        assertFalse(lines.stream().anyMatch(l -> l.contains("minecraft:item") || l.contains("guardvillagers:guard")), lines.toString());
    }

    @Test
    void extraListsAreEditedSavedAndChecked() throws IOException {
        // Two identical adds test the duplicate message. The other adds cover an unknown id, a
        // non-mob, a Guard Villagers guard, and a mob that only warns.
        String out = HostRun.run("/armedmobs extra add standard minecraft:husk", "/armedmobs extra add standard minecraft:husk",
                "/armedmobs extra add magic minecraft:nothing", "/armedmobs extra add guns minecraft:item",
                "/armedmobs extra add guns guardvillagers:guard", "/armedmobs extra add medieval minecraft:vex");
        assertTrue(out.contains("Added minecraft:husk to [extra_mobs] standard (common.toml)."), out);
        assertTrue(out.contains("minecraft:husk is already in [extra_mobs] standard."), out);
        assertTrue(out.contains("Unknown entity: minecraft:nothing"), out);
        assertTrue(out.contains("minecraft:item is not a mob and can't hold anything."), out);
        assertTrue(out.contains("Guards of Guard Villagers keep their own gear"), out);
        assertTrue(out.contains("Warning: this mob can't use the AI"), out);
        assertTrue(Files.readString(HostRun.file("config/lorvilor/common.toml")).contains("\"minecraft:husk\""));
        assertTrue(Files.readString(HostRun.file("config/lorvilor/medieval.toml")).contains("\"minecraft:vex\""));
        // After the add, the husk line in entities.txt carries "AI, standard".
        assertTrue(Files.readString(HostRun.file("config/lorvilor/entities.txt")).matches("(?s).*\"minecraft:husk\",\\s+# AI, standard\n.*"));
        assertTrue(HostRun.run("/armedmobs extra list").contains("[AI] minecraft:husk"));

        // Removing twice: the second call reports that the husk is no longer on the list.
        out = HostRun.run("/armedmobs extra remove standard minecraft:husk", "/armedmobs extra remove standard minecraft:husk");
        assertTrue(out.contains("Removed minecraft:husk from [extra_mobs] standard."), out);
        assertTrue(out.contains("minecraft:husk is not in [extra_mobs] standard."), out);
        // The list is saved to common.toml on remove as well as on add.
        assertFalse(Files.readString(HostRun.file("config/lorvilor/common.toml")).contains("\"minecraft:husk\""));
    }

    @Test
    void debugReportsTheNearestGuardAndGuardsAreReequippedAndRespawned() {
        HostRun.run("/tp Dev 300 64 0");
        // Nothing has been summoned near x 300 yet, so debug finds no guard within 32 blocks.
        assertTrue(HostRun.run("/armedmobs debug").contains("No guard within 32 blocks."));
        int first = HostRun.id(HostRun.run("/summon lorvilor:guard 303 64 0"));
        HostRun.run("/summon lorvilor:guard 305 64 0", "tick 2");
        String out = HostRun.run("/armedmobs debug");
        // Debug picks the nearer guard: the one at 303 is 3 blocks from Dev at 300.
        assertTrue(out.contains("=== Armed Guard at 303, 64, 0 (3 blocks away) ==="), out);
        assertTrue(out.contains("Walk-to-bell goal attached: YES"), out);

        out = HostRun.run("/armedmobs guards reequip 32", "/armedmobs guards respawn 32");
        assertTrue(out.contains("Re-equipped 2 guard(s) within 32 blocks."), out);
        assertTrue(out.contains("Respawned 2 guard(s) within 32 blocks."), out);
        // Respawning replaces each guard, so the first guard's entity id no longer resolves.
        assertEquals(null, R.level().getEntity(first));
        // The replacement keeps the count at two guards in the box around x 300.
        assertEquals(2, R.level().getEntitiesOfClass(Mob.class, new AABB(290, 60, -10, 320, 70, 10),
                m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString().equals("lorvilor:guard")).size());
        // At x 500 no guard is within 32 blocks, so the count is 0.
        assertTrue(HostRun.run("/tp Dev 500 64 0", "/armedmobs guards reequip 32").contains("Re-equipped 0 guard(s)"));
    }

    @Test
    void firstJoinGivesTheGuideBookOnce() {
        var player = HostRun.host.player;
        // The login event is posted by hand, and the inventory is then searched for Patchouli
        // guide books.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        List<ItemStack> books = new ArrayList<>();
        for (ItemStack stack : player.getInventory().items) {
            if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("patchouli:guide_book")) books.add(stack);
        }
        // Exactly one book: no duplicate book ended up in the inventory.
        assertEquals(1, books.size());
        var component = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse("patchouli:book"));
        // The book's patchouli:book component must point to this mod's guide.
        assertEquals(ResourceLocation.parse("lorvilor:guide"), books.get(0).get(component));
    }

    @Test
    void guardVillagersWarGuardsDropTheirGunsOnlyByChance() {
        HostRun.run("/tp Dev 400 64 -20");
        List<Mob> guards = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // Forty guards in a grid 8 wide and 5 deep, for example i 13 at x 405, z 1.
            int id = HostRun.id(HostRun.run("/summon guardvillagers:guard " + (400 + i % 8) + " 64 " + (i / 8)));
            Mob guard = (Mob) R.level().getEntity(id);
            guard.setItemSlot(EquipmentSlot.MAINHAND, Guns.buildGun(R.level().registryAccess(), ResourceLocation.parse("tacz:sidearm")));
            // A guaranteed drop would make every gun fall, so any guard that loses its gun shows
            // the war drop chance taking over.
            guard.setGuaranteedDrop(EquipmentSlot.MAINHAND);
            // The first one is no war mob: its gun is left alone.
            if (i > 0) MobData.set(guard, MobData.WAR_MEMBER, new WarMember(1, 0, "villagers", "Soldier"));
            guards.add(guard);
        }
        // Killing the guards drops their guns as item entities for the box search below.
        HostRun.run("/kill @e[type=guardvillagers:guard]");
        List<ItemEntity> guns = R.level().getEntitiesOfClass(ItemEntity.class, new AABB(390, 60, -10, 420, 70, 20),
                e -> Guns.isGun(e.getItem()));
        // The guard at i 0, at x 400 and z 0, has no war data, so its guaranteed drop must be
        // there.
        assertTrue(guns.stream().anyMatch(e -> e.blockPosition().getX() == 400 && e.blockPosition().getZ() == 0), "the plain guard's gun");
        // guns.toml [faction_wars] drop_chance = 0.25 for the 39 war guards
        assertTrue(guns.size() > 1 && guns.size() < 30, guns.size() + " guns dropped");
    }
}
