// Stand-in for Minecraft's AbstractSkeleton (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    /**
     * Plain melee goals with a bow in hand; Minecraft's skeleton shoots with a ranged goal and
     * flees sunlight and wolves.
     */
    @Override
    protected void registerGoals() { addHostileGoals(1.0); }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        data = super.finalizeSpawn(level, difficulty, reason, data);
        populateDefaultEquipmentSlots();
        return data;
    }

    protected void populateDefaultEquipmentSlots() { setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW)); }
}
