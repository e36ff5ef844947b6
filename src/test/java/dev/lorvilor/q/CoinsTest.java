/*
 * Drives one host through ordered coin scenarios: a zombie kill pays into the purse and the action
 * bar, villagers and a wandering trader trade in coins, a settlement merchant gives a reputation
 * discount and takes a delivery, the Fixer sells off a fine, and a death takes part of the purse.
 * The config is written before boot, and every step sends text commands through HostRun.run and
 * asserts on the text that comes back. The tests share one world and run in @Order. Later ones
 * rely on earlier state such as the sword in hand, coins already earned and reputation set along
 * the way, so reordering them changes what they see.
 */
package dev.lorvilor.q;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.settlement.Merchants;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Coins with coin trading for villagers, monster rewards and a death loss switched on; the Fixer beside them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoinsTest {
    @BeforeAll
    static void boot() throws Exception {
        // The config must be on disk before HostRun.boot, so the host starts with these settings
        // rather than its defaults.
        Path dir = HostRun.fresh("q-coins");
        Files.createDirectories(dir.resolve("config/lorvilor"));
        // The monster reward, the PARTIAL death loss and coin trading for villagers switch on what
        // the first, last and second tests check.
        Files.writeString(dir.resolve("config/lorvilor/common.toml"),
                "[coins]\nnormal_mob = 500\non_death = \"PARTIAL\"\n[coins.trading]\nvillagers = \"COINS\"\n");
        HostRun.boot(dir, "");
        // The sword lets Q.kill finish mobs within its 12 hits, and "tick 1" lets the give land
        // before the first test.
        HostRun.run("/give Dev minecraft:netherite_sword", "tick 1");
    }

    @Test
    @Order(1)
    void rewardsReachThePurseAndTheActionBar() {
        HostRun.run("/summon minecraft:zombie 2 64 0");
        // The 20 extra ticks are appended so that messages arriving after the killing blow, such
        // as the action bar line, are part of the text checked.
        String out = Q.kill("@e[type=minecraft:zombie,sort=nearest]") + HostRun.run("tick 20");
        assertTrue(out.contains("[Dev action bar] +5 Elder Sigils (monster)"), out);
        // Opening the inventory draws the purse. Closing it again leaves no window open for the
        // next test.
        String purse = HostRun.run("inventory", "screen", "close");
        // The amount 5 must be the text drawn just before the small sigil icon, which ties the
        // number to that coin row.
        assertTrue(purse.contains(" 5\nimage 134,26 lorvilor:textures/gui/coins/elder_sigil_small.png"), purse);
    }

    @Test
    @Order(2)
    void villagerTradesInCoinsAndHoldsTheVillagerUntilClosed() {
        // The job site right beside him: an unemployed villager claims one within 2 blocks (checked at his 20th tick),
        // so he is put back beside it just before, wherever he strolled.
        HostRun.run("/setblock 3 64 1 minecraft:composter", "/summon minecraft:villager 2 64 1", "tick 19",
                "/tp @e[type=minecraft:villager,sort=nearest] 2 64 1", "tick 2",
                "/give Dev minecraft:wheat 64", "/give Dev minecraft:carrot 64", "/give Dev minecraft:potato 64",
                "/give Dev minecraft:beetroot 64");
        // The trade window only shows the coin prices if the villager has taken the composter as
        // his job site, and "Novice" confirms that he did.
        String window = HostRun.run("interact @e[type=minecraft:villager,sort=nearest]", "screen");
        assertTrue(window.contains("screen TradeScreen: Villager") && window.contains("text 61,78 Novice"), window);
        assertTrue(window.contains("Prices in coins (1 Elder Sigil, 3 Sovereigns per emerald)"), window);
        String sold = HostRun.run("click Sell", "screen");
        // 500 marks and one emerald's worth: 128, paid in whole sovereigns.
        assertTrue(sold.contains("text 329,66 6\n") && sold.contains("15 left"), sold);

        // The villager window is closed first, so the trader's window is the one drawn next.
        HostRun.run("close", "/summon minecraft:wandering_trader 2 64 -1");
        String stall = HostRun.run("interact @e[type=minecraft:wandering_trader,sort=nearest]", "screen");
        // The lazy match takes the stock count of the first [Buy] row, at most six lines below the
        // button.
        String left = Q.find(stall, "\\[Buy\\]\n(?:[^\n]*\n){1,6}?text \\d+,\\d+ (\\d+) left");
        String bought = HostRun.run("click Buy", "screen");
        // After the purchase the stock must drop by one, and the figure at 329,66 must no longer
        // read 6, so something was spent.
        assertTrue(bought.contains(" " + (Integer.parseInt(left) - 1) + " left") && !bought.contains("text 329,66 6\n"), bought);
        // Dev reopens the villager window and keeps it open, which is what makes Bob's attempt
        // below meet a busy villager.
        HostRun.run("close", "interact @e[type=minecraft:villager,sort=nearest]");

        String busy = HostRun.run("as Bob interact @e[type=minecraft:villager,sort=nearest]");
        assertTrue(busy.contains("[Bob action bar] They are trading with someone else."), busy);
        // After Dev closes, one tick passes before Bob tries again, and the refusal must be gone.
        String freed = HostRun.run("close", "tick 1", "as Bob interact @e[type=minecraft:villager,sort=nearest]");
        assertFalse(freed.contains("someone else"), freed);
    }

    @Test
    @Order(3)
    void merchantGivesAReputationDiscountAndTakesAWorkOrder() {
        Q.village();
        Entity merchant = null;
        String before = "";
        // Each merchant's window is opened in turn until one offers [Deliver]. After the first
        // match the condition short-circuits, so before keeps that merchant's screen.
        for (Entity e : HostRun.host.server.overworld().getAllEntities()) {
            if (merchant == null && Merchants.isMerchant(e) && (before = HostRun.run("interact " + e.getId(), "screen")).contains("[Deliver]")) {
                merchant = e;
            }
        }
        assertTrue(before.contains("Villagers, village #1") && !before.contains("discount"), before);
        // With reputation at 200 the same merchant must now show the discount line that was absent
        // before.
        HostRun.run("/armedmobs rep set Dev villagers 200");
        String after = HostRun.run("interact " + merchant.getId(), "screen");
        assertTrue(after.contains("20% discount (your reputation)"), after);

        // The ware id and its count are read from the item line under [Deliver], so exactly that
        // many can be given.
        String ware = Q.find(after, "\\[Deliver\\][^\n]*\nitem \\d+,\\d+ (\\S+) x\\d+");
        int count = Integer.parseInt(Q.find(after, "\\[Deliver\\][^\n]*\nitem \\d+,\\d+ \\S+ x(\\d+)"));
        String done = HostRun.run("/give Dev " + ware + " " + count, "interact " + merchant.getId(), "click Deliver");
        assertTrue(done.contains("Just what I needed. Here, take this. Come back tomorrow, I'll have more work."), done);
        String rep = HostRun.run("/armedmobs rep get Dev");
        // Reputation went from 200 to 205, so the delivery adds 5.
        assertTrue(rep.contains("Villagers: 205 (Friendly)"), rep);
        HostRun.run("close");
    }

    @Test
    @Order(4)
    void fixerOpensHisOwnWindowAndBuysAFineOff() {
        HostRun.run("/give Dev lorvilor:wanted_poster");
        var items = HostRun.host.player.getInventory().items;
        // Only hotbar slots 0 to 8 are searched, and if several hold a poster the last one found
        // is selected.
        for (int i = 0; i < 9; i++) if (items.get(i).is(dev.lorvilor.item.ModItems.WANTED_POSTER.get())) HostRun.run("select " + i);
        String nobody = HostRun.run("use");
        assertTrue(nobody.contains("Nobody's after you. Keep the poster."), nobody);
        // At -450 with the Illagers the poster now has someone after Dev, so using it brings the
        // Fixer.
        HostRun.run("/armedmobs rep set Dev illagers -450");
        assertTrue(HostRun.run("use").contains("<Fixer> Heard you've got trouble."));
        // Coin trading takes villagers and wandering traders, but never the Fixer.
        String window = HostRun.run("interact @e[type=minecraft:wandering_trader,name=Fixer]", "screen");
        assertTrue(window.contains("screen FixerScreen: Fixer") && window.contains("-450 Hostile"), window);
        // [Buy free] starts out inactive because Dev does not yet hold the items the fine asks
        // for.
        assertTrue(window.contains("button 276,113 [Buy free] (inactive)"), window);

        // The fine block is two item lines followed by two text lines. Item line i gives the id as
        // its third word, and text line i+2 gives the count after " x".
        String[] fine = Q.find(window, "(item [^\n]+\nitem [^\n]+\ntext [^\n]+\ntext [^\n]+)").split("\n");
        for (int i = 0; i < 2; i++) {
            HostRun.run("/give Dev " + fine[i].split(" ")[2] + " " + fine[i + 2].split(" x")[1]);
        }
        // Clicking [Buy free] once the items are given must move Illager reputation from -450 to
        // -200, a rise of 250.
        String paid = HostRun.run("interact @e[type=minecraft:wandering_trader,name=Fixer]", "click Buy free", "/armedmobs rep get Dev");
        assertTrue(paid.contains("Illagers: -200 (Hostile)"), paid);
    }

    @Test
    @Order(5)
    void deathTakesItsShareOfThePurse() {
        String out = HostRun.run("/kill Dev");
        // (?s) lets .* span lines, so the loss message may sit anywhere in the output, as long as
        // an amount starts with a digit and the line ends in a period.
        assertTrue(out.matches("(?s).*\\[Dev\\] You lost \\d[^\n]*\\..*"), out);
    }
}
