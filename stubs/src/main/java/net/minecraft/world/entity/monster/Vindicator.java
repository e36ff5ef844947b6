// Stand-in for Minecraft's Vindicator (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vindicator extends AbstractIllager {
    public Vindicator(EntityType<? extends Vindicator> type, Level level) {
        super(type, level);
    }

    /**
     * Generic melee goals; Minecraft's vindicator adds door-breaking and raid goals.
     */
    @Override
    protected void registerGoals() { addHostileGoals(1.0); }

    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType reason,
            net.minecraft.world.entity.SpawnGroupData data) {
        data = super.finalizeSpawn(level, difficulty, reason, data);
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, vanillaItem("iron_axe"));
        return data;
    }
}
