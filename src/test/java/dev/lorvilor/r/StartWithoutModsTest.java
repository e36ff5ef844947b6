/*
 * Boots a dir whose printed mod list holds only lorvilor. It checks that only common.toml is
 * written, that list edits which need a missing mod are refused, the wanted poster and fixer flow,
 * and that all payload channels are still registered. The fixer's offer and purchase go through
 * the screen commands, so the payload paths are used, not only registered.
 */
package dev.lorvilor.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start-up with no optional mod installed, the wanted poster and the payload channels. */
class StartWithoutModsTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("r-nomods", "");
    }

    @Test
    void onlyTheCommonConfigIsWritten() {
        // The host prints the loaded mod list. Only lorvilor may be in it.
        assertTrue(HostRun.printed().contains("[host] mods: [lorvilor]"), HostRun.printed());
        assertTrue(Files.exists(HostRun.file("config/lorvilor/common.toml")));
        for (String file : List.of("guns", "magic", "medieval")) {
            assertFalse(Files.exists(HostRun.file("config/lorvilor/" + file + ".toml")), file);
        }
        String out = HostRun.run("/armedmobs extra list", "/armedmobs extra add guns minecraft:zombie",
                "/armedmobs extra remove magic minecraft:zombie");
        // The list command notes the missing gun mod instead of failing.
        assertTrue(out.contains("(needs a gun mod (TaCZ))"), out);
        assertTrue(out.contains("[extra_mobs] guns needs a gun mod (TaCZ)."), out);
        assertTrue(out.contains("[extra_mobs] magic needs Iron's Spells."), out);
        // entities.txt is written even without the optional mods.
        assertTrue(Files.exists(HostRun.file("config/lorvilor/entities.txt")));
    }

    @Test
    void wantedPosterSummonsTheFixerWhoBuysReputationBack() {
        String out = HostRun.run("/give Dev lorvilor:wanted_poster 2", "use");
        // With no bad reputation, using the poster does nothing and keeps it.
        assertTrue(out.contains("[Dev action bar] Nobody's after you. Keep the poster."), out);
        // At -500 the first use calls the fixer and the second is refused while he is on his way.
        out = HostRun.run("/armedmobs rep set Dev illagers -500", "use", "use");
        assertTrue(out.contains("[Dev] <Fixer> Heard you've got trouble."), out);
        assertTrue(out.contains("[Dev action bar] Your fixer is already on his way."), out);
        // Two posters were given, and only the use that called the fixer took one, so one is left.
        assertEquals(1, HostRun.host.player.getInventory().countItem(
                BuiltInRegistries.ITEM.get(ResourceLocation.parse("lorvilor:wanted_poster"))));

        // The fixer's offer comes to the client as a payload, the purchase goes back as one.
        out = HostRun.run("/give Dev minecraft:emerald 64", "/give Dev minecraft:amethyst_shard 64",
                "interact @e[type=minecraft:wandering_trader,sort=nearest]", "screen");
        assertTrue(out.contains("screen FixerScreen: Fixer") && out.contains("-500 Hated"), out);
        out = HostRun.run("click Buy free", "screen", "/armedmobs rep get Dev");
        assertTrue(out.contains("You're clean. Nobody's after you anymore."), out);
        // The purchase raises Illagers from -500 to -200.
        assertTrue(out.contains("Illagers: -200 (Hostile)"), out);

        // A quest's proof poster only points to the lord.
        out = HostRun.run("as Cat sneak off",
                "/give Cat lorvilor:wanted_poster[custom_data={\"lorvilor:quest_proof\":{Leader:\"Grim\",Place:\"Oakvale\"}}]",
                "/armedmobs rep set Cat illagers -500", "as Cat use");
        // A poster carrying quest-proof data points to the lord named in it.
        assertTrue(out.contains("[Cat action bar] This poster is proof for a quest. Bring it to the lord of Oakvale."), out);
        // With quest-proof data the poster calls no fixer, even at -500.
        assertFalse(out.contains("<Fixer>"), out);
    }

    @Test
    void everyPayloadChannelIsRegistered() {
        // All 24 channel ids are checked, including spell and gun ones, on a boot without those
        // mods.
        for (String id : List.of("gear_score", "reputation", "fixer", "fixer_pay", "spell_cast", "ef_passive", "merc_rename",
                "coins", "lord", "lord_exchange", "lord_upgrade", "war_chest", "war_chest_buy", "perk_offer", "perk_choose",
                "trade", "trade_action", "trade_close", "quests", "quest_action", "banner_painting", "web_open",
                "web_request", "web_response")) {
            assertTrue(NetworkRegistry.hasChannel(ResourceLocation.fromNamespaceAndPath("lorvilor", id)), id);
        }
    }
}
