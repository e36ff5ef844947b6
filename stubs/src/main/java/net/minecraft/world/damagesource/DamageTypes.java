// Stand-in for Minecraft's DamageTypes (not the real class): only the members the mod calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/** The vanilla damage type keys; the static init registers them (and their vanilla tags) in the data-driven registry. */
public interface DamageTypes {
    /**
     * Initializing these keys also registers each type in this stub; in Minecraft they are plain
     * keys and the types come from data.
     */
    ResourceKey<DamageType> IN_FIRE = create("in_fire", "inFire");
    ResourceKey<DamageType> ON_FIRE = create("on_fire", "onFire");
    ResourceKey<DamageType> LAVA = create("lava", "lava");
    ResourceKey<DamageType> LIGHTNING_BOLT = create("lightning_bolt", "lightningBolt");
    ResourceKey<DamageType> IN_WALL = create("in_wall", "inWall");
    ResourceKey<DamageType> DROWN = create("drown", "drown");
    ResourceKey<DamageType> STARVE = create("starve", "starve");
    ResourceKey<DamageType> FALL = create("fall", "fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world", "outOfWorld");
    ResourceKey<DamageType> GENERIC = create("generic", "generic");
    ResourceKey<DamageType> MAGIC = create("magic", "magic");
    ResourceKey<DamageType> WITHER = create("wither", "wither");
    ResourceKey<DamageType> GENERIC_KILL = create("generic_kill", "genericKill");
    ResourceKey<DamageType> MOB_ATTACK = create("mob_attack", "mob");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = create("mob_attack_no_aggro", "mob");
    ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack", "player");
    ResourceKey<DamageType> ARROW = create("arrow", "arrow");
    ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile", "mob");
    ResourceKey<DamageType> FIREBALL = create("fireball", "fireball");
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = create("unattributed_fireball", "onFire");
    ResourceKey<DamageType> THROWN = create("thrown", "thrown");
    ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic", "indirectMagic");
    ResourceKey<DamageType> THORNS = create("thorns", "thorns");
    ResourceKey<DamageType> EXPLOSION = create("explosion", "explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = create("player_explosion", "explosion.player");
    ResourceKey<DamageType> FREEZE = create("freeze", "freeze");
    Object TAGS = bindTags();

    private static ResourceKey<DamageType> create(String name, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        // Every type gets exhaustion 0.1 here; Minecraft's data gives some, such as fall and
        // starve, zero.
        Registry.register(registry(), key, new DamageType(msgId, 0.1f));
        return key;
    }

    @SuppressWarnings("unchecked")
    static Registry<DamageType> registry() {
        return (Registry<DamageType>) BuiltInRegistries.REGISTRY.get(Registries.DAMAGE_TYPE.location());
    }

    private static Object bindTags() {
        Map<TagKey<DamageType>, List<ResourceKey<DamageType>>> tags = new HashMap<>();
        // The tag lists hold only types declared here, so entries Minecraft's data adds, such as
        // hot floor for fire, are absent.
        tags.put(DamageTypeTags.IS_FIRE, List.of(IN_FIRE, ON_FIRE, LAVA, FIREBALL, UNATTRIBUTED_FIREBALL));
        tags.put(DamageTypeTags.IS_EXPLOSION, List.of(EXPLOSION, PLAYER_EXPLOSION, FIREBALL));
        tags.put(DamageTypeTags.IS_PROJECTILE, List.of(ARROW, MOB_PROJECTILE, FIREBALL, UNATTRIBUTED_FIREBALL, THROWN));
        tags.put(DamageTypeTags.IS_LIGHTNING, List.of(LIGHTNING_BOLT));
        tags.put(DamageTypeTags.IS_FALL, List.of(FALL));
        tags.put(DamageTypeTags.BYPASSES_INVULNERABILITY, List.of(FELL_OUT_OF_WORLD, GENERIC_KILL));
        tags.put(DamageTypeTags.WITCH_RESISTANT_TO, List.of(MAGIC, INDIRECT_MAGIC, THORNS));
        tags.put(tag("bypasses_armor"), List.of(ON_FIRE, IN_WALL, DROWN, STARVE, FALL, FELL_OUT_OF_WORLD, GENERIC_KILL, MAGIC, WITHER, INDIRECT_MAGIC, FREEZE));
        tags.put(tag("bypasses_resistance"), List.of(FELL_OUT_OF_WORLD, GENERIC_KILL));
        tags.put(tag("no_knockback"), List.of(IN_FIRE, ON_FIRE, LAVA, IN_WALL, DROWN, STARVE, FALL, FELL_OUT_OF_WORLD, GENERIC_KILL,
                MAGIC, WITHER, INDIRECT_MAGIC, FREEZE, EXPLOSION, PLAYER_EXPLOSION, LIGHTNING_BOLT));
        Registry<DamageType> registry = registry();
        Map<TagKey<DamageType>, List<Holder<DamageType>>> bound = new HashMap<>();
        tags.forEach((tag, keys) -> bound.put(tag, keys.stream().<Holder<DamageType>>map(registry::getHolderOrThrow).toList()));
        registry.bindTags(bound);
        return bound;
    }

    private static TagKey<DamageType> tag(String path) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(path));
    }
}
