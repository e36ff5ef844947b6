// Stand-in for Minecraft's DefaultAttributes (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/** The attribute suppliers per entity type: the vanilla ones here, mods' through {@link #put} (the host feeds
 *  EntityAttributeCreationEvent's map into it, as NeoForge merges its own map in). */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        AttributeSupplier monster = Monster.createMonsterAttributes().build();
        put(EntityType.PLAYER, Player.createAttributes().build());
        put(EntityType.ZOMBIE, zombie());
        put(EntityType.HUSK, zombie());
        put(EntityType.ZOMBIE_VILLAGER, zombie());
        // Minecraft gives zombified piglins an attack damage of 5, not this zombie value of 3.
        put(EntityType.ZOMBIFIED_PIGLIN, zombie());
        put(EntityType.SKELETON, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build());
        put(EntityType.WITHER_SKELETON, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.ATTACK_DAMAGE, 4.0).build());
        put(EntityType.CREEPER, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build());
        put(EntityType.SPIDER, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.3).build());
        put(EntityType.ENDERMAN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 7.0).add(Attributes.FOLLOW_RANGE, 64.0).build());
        put(EntityType.WITCH, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 26.0).add(Attributes.MOVEMENT_SPEED, 0.25).build());
        put(EntityType.PILLAGER, illager(24.0, 0.35, 5.0, 32.0));
        put(EntityType.VINDICATOR, illager(24.0, 0.35, 5.0, 12.0));
        put(EntityType.EVOKER, illager(24.0, 0.5, 5.0, 12.0));
        put(EntityType.RAVAGER, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 100.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.KNOCKBACK_RESISTANCE, 0.75).add(Attributes.ATTACK_DAMAGE, 12.0).add(Attributes.FOLLOW_RANGE, 32.0).build());
        put(EntityType.VEX, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 14.0).add(Attributes.ATTACK_DAMAGE, 4.0).build());
        put(EntityType.PHANTOM, monster);
        put(EntityType.BLAZE, Monster.createMonsterAttributes().add(Attributes.ATTACK_DAMAGE, 6.0).add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.FOLLOW_RANGE, 48.0).build());
        put(EntityType.SHULKER, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 30.0).build());
        put(EntityType.PIGLIN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.35).add(Attributes.ATTACK_DAMAGE, 5.0).build());
        put(EntityType.PIGLIN_BRUTE, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 50.0).add(Attributes.MOVEMENT_SPEED, 0.35).add(Attributes.ATTACK_DAMAGE, 7.0).build());
        put(EntityType.HOGLIN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.KNOCKBACK_RESISTANCE, 0.6).add(Attributes.ATTACK_DAMAGE, 6.0).build());
        put(EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build());
        put(EntityType.WANDERING_TRADER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build());
        put(EntityType.IRON_GOLEM, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100.0).add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.ATTACK_DAMAGE, 15.0).build());
        // In Minecraft pigs have a speed of 0.25 and sheep have 8 health at speed 0.23; here both
        // share the cow's 10 health and 0.2 speed.
        for (EntityType<?> t : new EntityType<?>[] {EntityType.COW, EntityType.PIG, EntityType.SHEEP}) put(t, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2).build());
        put(EntityType.CHICKEN, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 4.0).add(Attributes.MOVEMENT_SPEED, 0.25).build());
        for (EntityType<?> t : new EntityType<?>[] {EntityType.HORSE, EntityType.DONKEY, EntityType.MULE, EntityType.LLAMA}) {
            put(t, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 22.0).add(Attributes.MOVEMENT_SPEED, 0.175).build());
        }
        // The types registered without a constant share the attributes of the type they are built on.
        String[][] alike = {{"stray", "skeleton"}, {"drowned", "zombie"}, {"illusioner", "evoker"},
                {"skeleton_horse", "horse"}, {"zombie_horse", "horse"}, {"trader_llama", "llama"}};
        // In Minecraft illusioners differ from evokers, with 32 health and a follow range of 18,
        // and skeleton and zombie horses have 15 health and speed 0.2 rather than the horse
        // values.
        for (String[] pair : alike) put(byId(pair[0]), SUPPLIERS.get(byId(pair[1])));
    }

    private static EntityType<?> byId(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(id));
    }

    private static AttributeSupplier zombie() {
        return Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).build();
    }

    private static AttributeSupplier illager(double health, double speed, double damage, double follow) {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, damage).add(Attributes.FOLLOW_RANGE, follow).build();
    }

    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
}
