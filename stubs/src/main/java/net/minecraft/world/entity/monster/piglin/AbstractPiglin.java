// Stand-in for Minecraft's AbstractPiglin (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster.piglin;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Brain-driven: walks to WALK_TARGET and strikes ATTACK_TARGET through its Brain. */
public abstract class AbstractPiglin extends Monster {
    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    @Override
    protected Brain<?> makeBrain() {
        return new Brain<AbstractPiglin>(List.of(MemoryModuleType.ATTACK_TARGET, MemoryModuleType.WALK_TARGET,
                MemoryModuleType.ANGRY_AT, MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE));
    }

    public void setImmuneToZombification(boolean b) {}
}
