// Stand-in for Epic Fight's EpicFightCapabilities (not the real class): the patch of an entity, made on first lookup.
package yesman.epicfight.world.capabilities;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;

import yesman.epicfight.world.capabilities.entitypatch.CustomHumanoidMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;

public final class EpicFightCapabilities {
    private static final Map<Entity, EntityPatch<?>> PATCHES = new WeakHashMap<>();

    private EpicFightCapabilities() {}

    public static <T extends EntityPatch<?>> T getEntityPatch(Entity entity, Class<T> type) {
        if (entity == null) return null;
        EntityPatch<?> patch;
        synchronized (PATCHES) {
            patch = PATCHES.computeIfAbsent(entity, EpicFightCapabilities::create);
        }
        return type.isInstance(patch) ? type.cast(patch) : null;
    }

    /** Mobs named by a data/<ns>/epicfight_mobpatch/<path>.json file get a custom humanoid patch; vanilla humanoids get the built-in one. */
    private static EntityPatch<?> create(Entity entity) {
        // Players and every entity that is not a PathfinderMob get no patch in this stub, unlike
        // Epic Fight, which gives players a patch of their own.
        if (!(entity instanceof PathfinderMob mob)) return null;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (id != null && EpicFightCapabilities.class.getClassLoader()
                .getResource("data/" + id.getNamespace() + "/epicfight_mobpatch/" + id.getPath() + ".json") != null) {
            return new CustomHumanoidMobPatch<>(mob);
        }
        if (mob instanceof Zombie || mob instanceof AbstractSkeleton || mob instanceof AbstractIllager || mob instanceof AbstractPiglin) {
            return new HumanoidMobPatch<>(mob);
        }
        return null;
    }
}
