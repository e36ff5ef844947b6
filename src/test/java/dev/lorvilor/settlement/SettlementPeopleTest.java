/*
 * Drives settlement residents on one shared host through text commands, then checks what the host
 * printed and the live state of the entities. Each test founds its own village at a different x
 * (0, 9000, 12000, 15000). Site.residents searches only 80 blocks around a centre, so each query
 * finds the mobs of that test's village. The helpers below turn an entity or a block position into
 * the "x y z" text that /tp and other commands take.
 */
package dev.lorvilor.settlement;

import static dev.lorvilor.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The lord window, defence, guard alert, parry, hold post, merchants. */
class SettlementPeopleTest {
    @BeforeAll
    static void boot() {
        // Sending close right after boot means the tests start with no window open, so the first
        // screen check can only see the window a test opened itself.
        HostRun.boot("settlement-people", null);
        run("close");
    }

    /**
     * The fractional part is kept, e.g. an entity at 1.5, 64.0, -3.25 gives "1.5 64.0 -3.25",
     * which /tp reads as absolute coordinates.
     */
    private static String to(Entity e) {
        return e.getX() + " " + e.getY() + " " + e.getZ();
    }

    private static String to(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    /**
     * Minecraft's player list gives null when no player of that name is online, so the knight test
     * sends "as Ian" before it asks for Ian.
     */
    private static ServerPlayer player(String name) {
        return HostRun.host.server.getPlayerList().getPlayerByName(name);
    }

    @Test
    void lordWindowUpgradesSellsExchangesAndGivesQuests() {
        Site s = Site.found(0, 0, "village villagers 26");
        Mob lord = s.residents(Residents.Role.LEADER).get(0);
        // Dev is teleported onto the leader and given 600 copper and reputation 100 before
        // interact, so the window has something to exchange, upgrade and sell.
        String out = run("/tp Dev " + to(lord), "/give Dev minecraft:copper_ingot 600", "/armedmobs rep set Dev villagers 100",
                "interact " + lord.getId(), "screen");
        assertTrue(out.contains("screen LordScreen: Village Elder"), out);
        assertTrue(out.contains("Village #" + s.id() + " of the Villagers"), out);
        // The clicks run in this order on the open LordScreen, and each one leaves its own chat or
        // action bar line for the checks below: the exchange, the gate upgrade, the purchase, then
        // the quest.
        out = run("click All", "click Upgrade", "click Shop", "click Buy", "click Quests", "click Accept");
        assertTrue(out.contains("[Dev action bar] +6 Elder Sigils (exchanged)"), out);
        assertTrue(out.contains("[Dev] <Village Elder> Thank you! The gates are reinforced (level 1/3)."), out);
        assertTrue(out.contains("[Dev] <Village Elder> One of my best. Treat them well."), out);
        // The elder's answer to Accept is looked for only after the "> click Accept" echo, so an
        // earlier elder line from Upgrade or Buy cannot satisfy this check.
        assertTrue(out.substring(out.indexOf("> click Accept")).contains("[Dev] <Village Elder> "), out);
        assertTrue(run("/armedmobs settlement info " + s.id()).contains("Upgrades: gate 1/3"));

        // A hated player gets no window, only the refusal.
        out = run("as Bob", "/armedmobs rep set Bob villagers -1000", "/tp Bob " + to(lord), "as Bob interact " + lord.getId());
        // At reputation -1000 the interact yields only the refusal on Bob's action bar.
        assertTrue(out.contains("[Bob action bar] The lord won't talk to you. The Villagers hate you."), out);
    }

    @Test
    void guardsTurnOnHostilePlayersAndOnWhoeverHitsAResident() {
        Site s = Site.found(9000, 0, "village villagers 26");
        // Gus at reputation -100 is put 5 blocks south of the centre, and 20 ticks give the guards
        // time to notice him and announce why they fight.
        String out = run("as Gus", "/armedmobs rep set Gus villagers -100", "/tp Gus " + s.x() + " 64 " + (s.z() + 5), "tick 20");
        assertTrue(out.contains("[Gus] [Settlement] the Villagers (village) fight you: your reputation with them is Hostile."), out);

        Mob lord = s.residents(Residents.Role.LEADER).get(0);
        // Hal's reputation is never set, so only his hit on the leader can turn the guards; the
        // last check reads a guard's current target directly.
        out = run("as Hal", "/tp Hal " + to(lord), "as Hal attack " + lord.getId());
        assertTrue(out.contains("[Hal] [Settlement] the Villagers (village) fight you: you attacked one of them"), out);
        assertTrue(s.residents(Residents.Role.GUARD).stream().anyMatch(g -> g.getTarget() == player("Hal")));
    }

    @Test
    void knightsParryFromTheFrontAndHoldTheirPosts() {
        Site s = Site.found(12000, 0, "village villagers 26");
        Mob knight = s.residents(Residents.Role.KNIGHT).get(0);
        BlockPos post = Residents.home(knight);
        run("as Ian");
        ServerPlayer ian = player("Ian");
        boolean parried = false;
        // Up to 40 tries, each taken from 1.5 blocks in front of the knight's current facing,
        // because he turns between tries; the loop ends at the first parry.
        for (int i = 0; i < 40 && !parried; i++) {
            Vec3 front = knight.position().add(Vec3.directionFromRotation(0, knight.getYRot()).scale(1.5));
            float health = knight.getHealth();
            // Only the parry may slow him here (the guards' fire can slow him too between tries).
            ian.removeAllEffects();
            // Adding 180 to the knight's yaw makes Ian face him, with pitch 10.
            run("/tp Ian " + front.x + " " + front.y + " " + front.z + " " + (knight.getYRot() + 180) + " 10",
                    "as Ian attack " + knight.getId());
            // A parry is recognised by the slowness it leaves on Ian, which is why his effects are
            // cleared before each try; a parried hit must leave the knight's health unchanged.
            parried = ian.hasEffect(MobEffects.MOVEMENT_SLOWDOWN);
            if (parried) assertEquals(health, knight.getHealth());
            run("tick 13");
        }
        assertTrue(parried);

        // Sent 10 blocks inward from its post, the knight walks back to it.
        Vec3 in = new Vec3(s.x() - post.getX(), 0, s.z() - post.getZ()).normalize().scale(10);
        // top takes offsets from the centre, so the post's offset plus in is used: in the example,
        // 20 + (-10) = 10 blocks east, at surface height.
        BlockPos away = s.top(post.getX() - s.x() + (int) in.x, post.getZ() - s.z() + (int) in.z);
        // Ian is killed and 200 ticks pass; Dev then stands on the knight so that sort=nearest
        // picks this Heavy Knight, and afterwards moves 60 blocks north of the centre.
        run("/kill Ian", "tick 200", "/tp Dev " + to(knight),
                "/tp @e[name=\"Heavy Knight\",sort=nearest,limit=1] " + to(away), "/tp Dev " + s.x() + " 64 " + (s.z() - 60));
        // More than 8 blocks (64 squared) from the post shows the move took effect before the walk
        // back is timed.
        assertTrue(knight.distanceToSqr(Vec3.atCenterOf(post)) > 64);
        run("tick 300");
        // After 300 ticks the knight must be within 2 blocks (4 squared) of the bottom centre of
        // his post.
        assertTrue(knight.distanceToSqr(Vec3.atBottomCenterOf(post)) < 4, knight.position() + " " + post);
    }

    @Test
    void merchantsTradeAndMoveOnEachWeek() {
        Site s = Site.found(15000, 0, "village villagers 26");
        Mob merchant = s.residents(Residents.Role.MERCHANT).get(0);
        String name = merchant.getName().getString();
        String out = run("/tp Dev " + to(merchant), "interact " + merchant.getId(), "screen", "close");
        // Which rows a merchant has depends on his job (a fisherman buys, an armorer only sells).
        assertTrue(out.contains("screen TradeScreen: " + name) && (out.contains("[Sell]") || out.contains("[Buy]")), out);
        // 168000 ticks are seven days of 24000 ticks each; after 200 more ticks the same mob must
        // carry a different merchant name and open his own trade window.
        out = run("/time add 168000", "tick 200", "interact " + merchant.getId(), "screen", "close");
        assertNotEquals(name, merchant.getName().getString());
        assertTrue(out.contains("screen TradeScreen: " + merchant.getName().getString()), out);
    }
}
