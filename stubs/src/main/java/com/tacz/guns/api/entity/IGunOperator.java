// Stand-in for TACZ's IGunOperator (not the real interface): the shooter side of an entity; the real mod mixes it into LivingEntity, here one operator per entity is kept in a map.
package com.tacz.guns.api.entity;

import com.tacz.guns.entity.shooter.LivingEntityShooter;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGunOperator {
    Map<LivingEntity, IGunOperator> OPERATORS = new WeakHashMap<>();

    static IGunOperator fromLivingEntity(LivingEntity entity) {
        synchronized (OPERATORS) {
            return OPERATORS.computeIfAbsent(entity, LivingEntityShooter::new);
        }
    }

    void draw(Supplier<ItemStack> gunSupplier);

    void aim(boolean aim);

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);

    void bolt();

    /** Milliseconds until the drawn gun may fire again. */
    long getSynShootCoolDown();
}
