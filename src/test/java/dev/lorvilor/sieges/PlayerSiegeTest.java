/*
 * Plays player sieges against the Illagers on a host whose config makes each step quick, with
 * 1-second breaks and waits and one attacker per wave. declare stops any running war, places Dev
 * and starts a siege, returning its id from the announcement. The tests then tick the server and
 * kill attackers by command to drive waves, the leader, stragglers, the commander, the war chest
 * and the perk window. Perks and attribute bonuses are checked on the live player object, and what
 * war stop leaves behind is checked on it too.
 */
package dev.lorvilor.sieges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Player sieges declared with `/armedmobs war declare`: waves, their rewards,
 * the outcomes, the war chest and perks, and what `/armedmobs war stop` leaves behind.
 */
class PlayerSiegeTest {
    /** Every attacker of the host's wars (nothing else but players and villagers lives there). */
    static final String KILL_ATTACKERS = "/kill @e[type=!minecraft:player,type=!minecraft:villager]";

    @BeforeAll
    static void boot() throws IOException {
        // Every perk outside the disabled list changes an attribute, so the perk check can read
        // the result from armour, max health or speed; a reward multiplier of 50 scales the coins.
        Path dir = HostRun.fresh("player-siege");
        // One-second breaks, one attacker per wave, and only perks that change attributes.
        config(dir, """
                [faction_wars.rules]
                \tcleanup_seconds = 1
                \trestore_delay_seconds = 1
                [faction_wars.siege]
                \tpreparation_seconds = "1,1,1,1,1"
                \twave_scouts = 1.0
                \twave_vanguard = 1.0
                \twave_main_force = 1.0
                \twave_elite = 1.0
                \twave_leader_escort = 1.0
                \twave_distance = 16
                \tmorale_threshold = 0.2
                \tleader_reinforcement_seconds = 5
                \twave_reinforcements = 1.0
                \tstraggler_seconds = 30
                [faction_wars.siege.perks]
                \tdisabled = ["steady_aim", "iron_stomach", "sure_footing", "quick_hands", "ashen_ward", "bloodthirst", "shield_wall", "fire_ward", "hunters_eye", "warlords_presence", "executioner", "plunderer", "last_stand", "vampiric_edge", "berserker", "thunderclap", "unbreakable", "sharpened_edge"]
                [coins]
                \treward_multiplier = 50.0
                """);
        HostRun.boot(dir, "");
        // Past the first-start notice, the title screen's Singleplayer enters the world.
        HostRun.run("click Let's go", "click Singleplayer");
    }

    static void config(Path dir, String commonToml) throws IOException {
        // Files.writeString creates or truncates the file, so any earlier common.toml is replaced;
        // the config directory is created first.
        Path file = dir.resolve("config/lorvilor/common.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, commonToml);
    }

    /** Declares a siege on Dev at x 0 z (other wars called off), returning the war id. */
    static int declare(int x, int z) {
        // Wars are stopped first because a second declare is refused while Dev is under siege, as
        // the refusal test shows.
        HostRun.run("/armedmobs war stop", "/tp Dev " + x + " 64 " + z);
        String out = HostRun.run("/armedmobs war declare illagers");
        assertTrue(out.contains("[Dev title] ⚔ SIEGE ⚔"), out);
        // The id is taken from "Siege #N: Dev vs Illagers", in the same way as the caravan id.
        return Integer.parseInt(out.replaceAll("(?s).*Siege #(\\d+): Dev vs Illagers.*", "$1"));
    }

    @Test
    void fiveWavesEndInVictoryWithRewards() {
        // The attackers mirror the defender's weapon a tier lower.
        HostRun.run("/give Dev minecraft:iron_sword");
        int war = declare(100, 0);
        String out = HostRun.run("tick 30");
        assertTrue(out.contains("[Dev title] Wave 1/5: Scouts"), out);
        assertTrue(out.contains("<Commander> Scouts spotted to the"), out);
        assertTrue(HostRun.run("/armedmobs war status " + war).contains("Gear: none armor, stone weapons"));
        assertTrue(HostRun.run("screen").contains("boss bar Commander - Dev "), "the commander's bar on the HUD");
        // Waves 1 to 4 are each killed off and given 40 ticks; each must be reported beaten, heal
        // Dev and give him bread, and announce the next wave.
        for (int wave = 1; wave <= 4; wave++) {
            HostRun.run(KILL_ATTACKERS);
            out = HostRun.run("tick 40");
            assertTrue(out.contains("<Commander> Wave " + wave + " beaten!"), out);
            assertTrue(out.contains("[Dev] [Siege] Supplies: healed, 6 bread."), out);
            assertTrue(out.contains("(wave beaten)"), out);
            assertTrue(out.contains("[Dev title] Wave " + (wave + 1) + "/5: "), out);
        }
        assertTrue(out.contains("[Dev title] Wave 5/5: Their leader"), out);
        // leader_reinforcement_seconds is 5, so 160 ticks are enough for the commander's warning
        // about reinforcements.
        assertTrue(HostRun.run("tick 160").contains("<Commander> More of them keep coming as long as their leader stands! Take him out!"));
        // A fifth of the last wave gone with its leader: the rest flee, and once they are gone the siege is won.
        out = HostRun.run("/kill @e[name=\"Leader | Illagers\"]", "tick 40");
        assertTrue(out.contains("<Commander> Their leader has fallen! Keep pushing!"), out);
        assertTrue(out.contains("<Commander> They're breaking! The enemy is retreating!"), out);
        out = HostRun.run("tick 200");
        assertTrue(out.contains("[Dev title] VICTORY"), out);
        assertTrue(out.contains("I left you some supplies right next to me."), out);
        assertTrue(out.contains("(siege won)"), out);
        // The reward chest beside the commander holds the war_reward loot.
        out = HostRun.run("use 100 64 -1", "screen");
        assertTrue(out.contains("screen ContainerScreen"), out);
        // Passes when the screen lists an item line at any x with y equal to 54, 72 or 90.
        assertTrue(out.matches("(?s).*item \\d+,(54|72|90) minecraft:.*"), out);
        HostRun.run("close");
    }

    @Test
    void fallenCommanderLosesTheSiegeAndStragglersAreMarked() {
        int war = declare(-100, 0);
        // 620 ticks after the first wave pass straggler_seconds (30 s = 600 ticks), so the
        // remaining attackers are marked.
        String out = HostRun.run("tick 30", "tick 620");
        assertTrue(out.contains("The last of them are holding back. They're marked, hunt them down!"), out);
        assertTrue(out.contains("<Commander> A sapper is arming his charge to the "), out);
        // Killing the nearest Commander | Dev loses the siege at once.
        out = HostRun.run("/kill @e[name=\"Commander | Dev\",sort=nearest,limit=1]");
        assertTrue(out.contains("[Dev title] SIEGE LOST"), out);
        assertTrue(out.contains("Your commander has fallen to the Illagers"), out);
        HostRun.run("/armedmobs war stop " + war);
    }

    @Test
    void warChestAndPerksAfterABeatenWave() {
        int war = declare(0, 100);
        // The war chest can be opened as soon as the siege is declared, before any wave is beaten.
        String out = HostRun.run("/siege warchest " + war, "screen");
        assertTrue(out.contains("screen WarChestScreen: War Chest"), out);
        assertTrue(out.contains("text 61,62 Watchfires"), out);
        // 30 ticks bring wave 1, and killing it leads to the perk offer 20 ticks later.
        HostRun.run("close", "tick 30", KILL_ATTACKERS);
        out = HostRun.run("tick 20", "screen");
        assertTrue(out.contains("[Siege] Wave 1 beaten: choose a perk before the next wave. [Choose a perk]"), out);
        // With no other screen open, the offer opens the perk window by itself.
        assertTrue(out.contains("screen PerkScreen: Choose a perk"), out);
        out = HostRun.run("/siege perk " + war, "screen");
        assertTrue(out.contains("screen PerkScreen: Choose a perk"), out);
        assertTrue(out.contains("Common"), out);
        ServerPlayer dev = HostRun.host.player;
        out = HostRun.run("click Choose");
        assertTrue(out.matches("(?s).*\\[Dev] \\[Siege] Perk: (Thick Skin|Second Wind|Swift Step) \\(common\\).*"), out);
        // Accepts any of the three common perks: armour 2, max health 24, or speed above its base
        // value.
        assertTrue(dev.getArmorValue() == 2 || dev.getMaxHealth() == 24
                || dev.getAttributeValue(Attributes.MOVEMENT_SPEED) > dev.getAttributeBaseValue(Attributes.MOVEMENT_SPEED), "perk bonus");
        out = HostRun.run("/siege warchest " + war, "click Buy");
        assertTrue(out.contains("[War Chest] Dev bought Watchfires"), out);
        HostRun.run("close");
        // Calling the siege off ends its perks: the bonus is gone.
        HostRun.run("/armedmobs war stop " + war);
        assertEquals(0, dev.getArmorValue());
        assertEquals(20.0f, dev.getMaxHealth());
        assertEquals(dev.getAttributeBaseValue(Attributes.MOVEMENT_SPEED), dev.getAttributeValue(Attributes.MOVEMENT_SPEED));
    }

    @Test
    void declareAndChestRefusals() {
        // An unknown faction is refused before any war starts.
        assertTrue(HostRun.run("/armedmobs war declare nosuch").contains("Unknown faction 'nosuch'"));
        int war = declare(200, 200);
        assertTrue(HostRun.run("/armedmobs war declare undead").contains("You are already under siege (war #" + war + ")."));
        assertTrue(HostRun.run("as Eve /siege warchest " + war).contains("[Eve] Only the defenders can use their war chest."));
        // No perk is offered before a wave has been beaten.
        assertTrue(HostRun.run("/siege perk " + war).contains("No perk to choose right now."));
        HostRun.run("/armedmobs war stop " + war);
        // The war chest of a stopped siege is refused.
        assertTrue(HostRun.run("/siege warchest " + war).contains("That siege is over."));
    }
}
