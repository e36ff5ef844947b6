// Stand-in for TACZ's per-entity shooter state (not the real class): draw, aim, fire rate, bolt and ammo use of the drawn gun.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.StackData;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.AmmoInventory;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LivingEntityShooter implements IGunOperator {
    private final LivingEntity shooter;
    private Supplier<ItemStack> drawn;
    private boolean aiming;
    // All times are in game ticks (fractional for fire rates above 20 shots a second).
    private double drawDoneAt;
    private double boltDoneAt;
    private double nextShotAt;

    public LivingEntityShooter(LivingEntity shooter) {
        this.shooter = shooter;
    }

    private long now() {
        return shooter.level().getGameTime();
    }

    private static GunData data(IGun gun, ItemStack stack) {
        ResourceLocation id = gun.getGunId(stack);
        return id == null ? null : TimelessAPI.getCommonGunIndex(id).map(CommonGunIndex::getGunData).orElse(null);
    }

    @Override
    public void draw(Supplier<ItemStack> gunSupplier) {
        drawn = gunSupplier;
        aiming = false;
        ItemStack stack = gunSupplier.get();
        IGun gun = IGun.getIGunOrNull(stack);
        GunData data = gun == null ? null : data(gun, stack);
        drawDoneAt = now() + (data == null ? 0 : data.getDrawTime() * 20);
        boltDoneAt = 0;
        nextShotAt = 0;
    }

    @Override
    public void aim(boolean aim) {
        aiming = aim && drawn != null;
    }

    @Override
    public long getSynShootCoolDown() {
        return Math.max(0, Math.round((nextShotAt - now()) * 50));
    }

    @Override
    public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
        if (drawn == null) return ShootResult.NOT_DRAW;
        ItemStack stack = drawn.get();
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) return ShootResult.NOT_GUN;
        GunData data = data(gun, stack);
        if (data == null) return ShootResult.ID_NOT_EXIST;
        long now = now();
        if (now < drawDoneAt) return ShootResult.IS_DRAWING;
        if (now < boltDoneAt) return ShootResult.IS_BOLTING;
        if (now < nextShotAt) return ShootResult.COOL_DOWN;

        FeedType feed = data.getReloadData().getType();
        boolean noAmmoNeeded = data.getAmmoId() == null;
        boolean fromInventory = gun.useInventoryAmmo(stack);
        if (!noAmmoNeeded) {
            if (gun.useDummyAmmo(stack)) {
                if (gun.getDummyAmmoAmount(stack) <= 0) return ShootResult.NO_AMMO;
            } else if (fromInventory) {
                if (AmmoInventory.count(shooter, stack) <= 0) return ShootResult.NO_AMMO;
            } else if (data.getBolt() == Bolt.OPEN_BOLT || feed == FeedType.FUEL) {
                if (gun.getCurrentAmmoCount(stack) <= 0) return ShootResult.NO_AMMO;
            } else if (!gun.hasBulletInBarrel(stack)) {
                return gun.getCurrentAmmoCount(stack) > 0 ? ShootResult.NEED_BOLT : ShootResult.NO_AMMO;
            }
        }

        fire(stack, gun, data, pitch.get(), yaw.get());
        nextShotAt = now + 1200.0 / Math.max(1, data.getRoundsPerMinute());
        if (noAmmoNeeded) return ShootResult.SUCCESS;
        if (gun.useDummyAmmo(stack)) {
            StackData.edit(stack, t -> t.putInt("DummyAmmo", t.getInt("DummyAmmo") - 1));
        } else if (fromInventory) {
            AmmoInventory.take(shooter, stack, 1);
        } else if (data.getBolt() == Bolt.OPEN_BOLT || feed == FeedType.FUEL) {
            gun.setCurrentAmmoCount(stack, gun.getCurrentAmmoCount(stack) - 1);
        } else {
            // The fired round leaves the chamber; a closed bolt chambers the next one, a manual action waits for bolt().
            gun.setBulletInBarrel(stack, false);
            if (data.getBolt() == Bolt.CLOSED_BOLT && gun.getCurrentAmmoCount(stack) > 0) {
                gun.setCurrentAmmoCount(stack, gun.getCurrentAmmoCount(stack) - 1);
                gun.setBulletInBarrel(stack, true);
            }
        }
        return ShootResult.SUCCESS;
    }

    private void fire(ItemStack stack, IGun gun, GunData data, float pitch, float yaw) {
        var bullet = data.getBulletData();
        double spread = data.getInaccuracy(aiming);
        for (int i = 0; i < Math.max(1, bullet.getBulletAmount()); i++) {
            double p = Math.toRadians(pitch + shooter.getRandom().nextGaussian() * spread);
            double y = Math.toRadians(yaw + shooter.getRandom().nextGaussian() * spread);
            Vec3 direction = new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
            shooter.level().addFreshEntity(new EntityKineticBullet(shooter.level(), shooter, gun.getGunId(stack), bullet, direction));
        }
    }

    @Override
    public void bolt() {
        if (drawn == null) return;
        ItemStack stack = drawn.get();
        IGun gun = IGun.getIGunOrNull(stack);
        GunData data = gun == null ? null : data(gun, stack);
        if (data == null || data.getBolt() == Bolt.OPEN_BOLT || gun.hasBulletInBarrel(stack)
                || gun.getCurrentAmmoCount(stack) <= 0 || now() < boltDoneAt) return;
        gun.setCurrentAmmoCount(stack, gun.getCurrentAmmoCount(stack) - 1);
        gun.setBulletInBarrel(stack, true);
        boltDoneAt = now() + data.getBoltActionTime() * 20;
    }
}
