// Stand-in for Minecraft's Piglin (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Piglin extends AbstractPiglin {
    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        data = super.finalizeSpawn(level, difficulty, reason, data);
        // Always armed here; Minecraft's piglin may spawn as an unarmed baby and gets random
        // golden armor.
        setItemSlot(EquipmentSlot.MAINHAND, getRandom().nextFloat() < 0.5f ? new ItemStack(Items.CROSSBOW) : vanillaItem("golden_sword"));
        return data;
    }
}
