/*
 * Boots one host and checks war mobs through start commands and direct game calls: their targets
 * and follow range in a battle, that allies deal no damage to each other and that a hit turns a
 * faction against the player, the siege commander's immunities, engineers refusing targets, the
 * undoing of war blasts and fire, each faction's gear, and the gear score on server and client.
 * All tests share one world, and the player Dev is the centre of every member search; each test
 * that starts a war either waits for it to end or stops it before returning.
 */
package dev.lorvilor.factions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.compat.IronSpells;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** War mobs on joining, their damage, target and interaction rules, their gear, and the gear score. */
class WarMobTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("war-mob", null);
    }

    /**
     * Runs one start command and reads the war number from its message, whether it reports a
     * Battle, a Siege or a hunt.
     */
    private static int start(String line) {
        return Integer.parseInt(HostRun.run(line).replaceAll("(?s).*(?:Battle|Siege|hunt) #(\\d+).*", "$1"));
    }

    /**
     * Members of one war within 160 blocks of the player; side is 0 or 1, and a negative side
     * returns both.
     */
    private static List<Mob> members(int war, int side) {
        return HostRun.host.server.overworld().getEntitiesOfClass(Mob.class, HostRun.host.player.getBoundingBox().inflate(160),
                m -> Factions.member(m) != null && Factions.member(m).war() == war && (side < 0 || Factions.member(m).side() == side));
    }

    @Test
    void warMobsFightTheOtherSideAndLeaveTheNeutralPlayerAlone() {
        int war = start("/armedmobs war start villagers illagers 3");
        // 100 ticks give the two sides time to pick targets.
        HostRun.run("tick 100");
        int targeting = 0;
        for (Mob mob : members(war, -1)) {
            // At least 48 blocks, give or take the spawn's random bonus.
            assertTrue(mob.getAttributeValue(Attributes.FOLLOW_RANGE) > 40, mob + " keeps its short follow range");
            LivingEntity target = mob.getTarget();
            if (target == null) continue;
            targeting++;
            // Sides are 0 and 1, so one minus a mob's side is the enemy side; a target that is not
            // a war member makes member(target) null and fails the test.
            assertEquals(1 - Factions.member(mob).side(), Factions.member(target).side(), mob + " targets " + target);
        }
        assertTrue(targeting > 0);
        String out = "";
        // A fight that stalls ends without a winner after max_duration_seconds (600 s = 12000 ticks).
        for (int i = 0; i < 32 && !out.contains("No wars."); i++) out += HostRun.run("tick 400", "/armedmobs war status");
        assertTrue(out.matches("(?s).*\\[Dev title\\] (Villagers won|Illagers won|Battle over).*"), out);
        assertTrue(out.contains("No wars."), out);
        // The neutral player must come through the whole battle at full health.
        assertEquals(HostRun.host.player.getMaxHealth(), HostRun.host.player.getHealth());
    }

    @Test
    void alliesCannotHurtEachOtherAndHitMembersTurnOnThePlayer() {
        var level = HostRun.host.server.overworld();
        // Two zombies and a pillager with no war: a zombie's hit on a zombie does nothing, while
        // the pillager's hit lands.
        HostRun.run("/summon minecraft:zombie 60 64 60", "/summon minecraft:zombie 62 64 60", "/summon minecraft:pillager 64 64 60");
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, new net.minecraft.world.phys.AABB(58, 60, 58, 66, 70, 62));
        // toShortString gives the type id without its namespace.
        Mob zombie = mobs.stream().filter(m -> m.getType().toShortString().equals("zombie")).findFirst().orElseThrow();
        Mob other = mobs.stream().filter(m -> m != zombie && m.getType().toShortString().equals("zombie")).findFirst().orElseThrow();
        Mob pillager = mobs.stream().filter(m -> m.getType().toShortString().equals("pillager")).findFirst().orElseThrow();
        float health = zombie.getHealth();
        zombie.hurt(level.damageSources().mobAttack(other), 4f);
        assertEquals(health, zombie.getHealth());
        zombie.hurt(level.damageSources().mobAttack(pillager), 4f);
        assertTrue(zombie.getHealth() < health);

        int war = start("/armedmobs war start piglins undead 2");
        Mob member = members(war, 0).get(0);
        Mob ally = members(war, 0).get(1);
        health = member.getHealth();
        // Two members of the same side can't hurt each other either.
        member.hurt(level.damageSources().mobAttack(ally), 4f);
        assertEquals(health, member.getHealth());
        // The player is placed one block from the member and attacks it by entity id, which must
        // turn its faction against the player.
        String out = HostRun.run("/tp Dev " + member.getX() + " " + member.getY() + " " + (member.getZ() + 1), "attack " + member.getId());
        assertTrue(out.contains("[Dev] You attacked the Piglins. They now treat you as an enemy."), out);
        HostRun.run("/armedmobs war stop " + war, "/tp Dev 0 64 0", "tick 1");
    }

    @Test
    void commanderTakesNoInteractionNorLightningAndEngineersPickNoFight() {
        int war = start("/armedmobs war declare illagers");
        Villager commander = HostRun.host.server.overworld().getEntitiesOfClass(Villager.class,
                HostRun.host.player.getBoundingBox().inflate(8), SiegeManager::isCommander).get(0);
        // The interaction itself succeeds but opens no trading screen.
        String out = HostRun.run("interact " + commander.getId(), "screen");
        assertTrue(out.contains("[host] interact: SUCCESS"), out);
        assertFalse(out.contains("Merchant"), out);
        // A bolt struck on the commander's own position must leave it alive, at full health and
        // not burning.
        HostRun.run(String.format("/summon minecraft:lightning_bolt %.2f %.2f %.2f", commander.getX(), commander.getY(), commander.getZ()), "tick 2");
        assertTrue(commander.isAlive());
        assertEquals(commander.getMaxHealth(), commander.getHealth());
        assertFalse(commander.isOnFire());

        // 1300 ticks (65 seconds) give the siege time to bring engineers onto the attacking side,
        // side 1.
        HostRun.run("tick 1300");
        List<Mob> engineers = members(war, 1).stream().filter(SiegeManager::isEngineer).toList();
        assertFalse(engineers.isEmpty());
        for (Mob engineer : engineers) {
            // Setting a target on an engineer must leave it with none.
            engineer.setTarget(HostRun.host.player);
            assertNull(engineer.getTarget());
        }
        HostRun.run("/armedmobs war stop " + war, "tick 1");
    }

    @Test
    void blastsAndFireOfAWarAreUndoneWhenItEnds() {
        var level = HostRun.host.server.overworld();
        int war = start("/armedmobs war start wither villagers 3");
        Mob member = members(war, 0).get(0);
        HostRun.run("/setblock -100 65 -100 minecraft:stone");
        // A lit TNT owned by a war member above the stone block; 90 ticks are more than its
        // default 80-tick fuse, so by then the blast has cleared the stone.
        PrimedTnt tnt = new PrimedTnt(level, -99.5, 66, -99.5, member);
        level.addFreshEntity(tnt);
        HostRun.run("tick 90");
        assertTrue(level.getBlockState(new BlockPos(-100, 65, -100)).isAir());

        Blaze blaze = (Blaze) net.minecraft.world.entity.EntityType.BLAZE.create(level);
        blaze.moveTo(-120.5, 70, -120.5, 0, 0);
        level.addFreshEntity(blaze);
        // A small fireball owned by the member falls straight down and sets the ground block at
        // (-121, 64, -121) alight.
        SmallFireball fireball = new SmallFireball(level, member, new Vec3(0, -1, 0));
        fireball.moveTo(-120.5, 66, -120.5, 0, 0);
        fireball.setDeltaMovement(0, -0.5, 0);
        level.addFreshEntity(fireball);
        HostRun.run("tick 10");
        assertTrue(level.getBlockState(new BlockPos(-121, 64, -121)).is(Blocks.FIRE));

        // Stopping the war puts the stone back and clears the fire.
        HostRun.run("/armedmobs war stop " + war, "tick 1");
        assertTrue(level.getBlockState(new BlockPos(-100, 65, -100)).is(Blocks.STONE));
        assertTrue(level.getBlockState(new BlockPos(-121, 64, -121)).isAir());
    }

    @Test
    void factionsEquipTheirOwnGearAndRoles() {
        int war = start("/armedmobs war start iron_watch black_forge 4");
        for (Mob mob : members(war, 0)) {
            assertTrue(mob.getName().getString().endsWith(" | Iron Watch"), mob.getName().getString());
            // Golems and mages don't wear the faction's helmet, so they are skipped.
            if (mob instanceof IronGolem || IronSpells.isMage(mob)) continue;
            assertTrue(mob.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET), mob.getItemBySlot(EquipmentSlot.HEAD).toString());
        }
        for (Mob mob : members(war, 1)) {
            assertTrue(mob.getName().getString().endsWith(" | Black Forge"), mob.getName().getString());
            String weapon = mob.getMainHandItem().getItem().toString();
            // The check goes by item id: no Black Forge weapon may be wooden, stone or golden.
            assertFalse(weapon.matches(".*:(wooden|stone|golden)_.*"), weapon);
        }
        HostRun.run("/armedmobs war stop " + war, "tick 1");
    }

    @Test
    void gearScoreScalesTheEventsAndReachesTheClient() {
        String out = HostRun.run("/armedmobs event score");
        assertTrue(out.contains("[Dev] Dev: gear score 0"), out);
        // The chestplate is set on the player directly while the sword comes by /give; 41 ticks
        // then pass before the score is read.
        HostRun.host.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
        out = HostRun.run("/give Dev minecraft:diamond_sword", "tick 41", "/armedmobs event score");
        int score = Integer.parseInt(out.replaceAll("(?s).*Dev: gear score (\\d+).*", "$1"));
        // The diamond chestplate and sword must lift the score above 18, with both armor and melee
        // above zero.
        assertTrue(score > 18, out);
        assertTrue(out.matches("(?s).*armor [1-9]\\d*, melee [1-9].*"), out);
        // A second player nearby adds to the group power.
        out = HostRun.run("as Ally /base info", "/give Ally minecraft:diamond_sword", "/armedmobs event score Ally");
        assertTrue(out.contains("(group: players nearby add up)"), out);
        // Ally's score here adds Dev's gear as a nearby player, so it must be above Dev's own
        // score.
        int group = Integer.parseInt(out.replaceAll("(?s).*Events here: score (\\d+).*", "$1"));
        assertTrue(group > score, out);
        // The client's inventory shows the score sent in the gear_score payload.
        out = HostRun.run("close", "inventory", "screen", "close");
        assertTrue(out.contains("Gear Score"), out);
        assertTrue(out.matches("(?s).*Gear Score \\n?text [0-9,]+ " + score + "\\n.*"), out);
        // A bow with arrows counts loaded; a gun with no ammo anywhere counts half.
        out = HostRun.run("/give Dev minecraft:bow", "/give Dev minecraft:arrow 16", "/armedmobs event score");
        assertTrue(out.contains("(best: Bow)"), out);
        // The gun is given with a custom_data GunId; once given, it is ranked best ahead of the
        // loaded bow.
        out = HostRun.run("/give Dev tacz:modern_kinetic_gun[custom_data={GunId:\"tacz:carbine\"}]", "/armedmobs event score");
        assertTrue(out.contains("(best: Carbine, no ammo: counts half)"), out);
    }
}
