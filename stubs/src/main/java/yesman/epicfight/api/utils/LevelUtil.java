// Stand-in for Epic Fight's LevelUtil (not the real class): the ground-fracture effect is inert; it reports whether there was ground to fracture.
package yesman.epicfight.api.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class LevelUtil {
    private LevelUtil() {}

    public static boolean circleSlamFracture(LivingEntity caster, Level level, Vec3 center, double radius) {
        return !level.getBlockState(BlockPos.containing(center.x, center.y, center.z)).isAir();
    }
}
