// Stand-in for TACZ's BulletData (not the real class): speed (blocks per second), life, damage, pellets, blast.
package com.tacz.guns.resource.pojo.data.gun;

public class BulletData {
    private final float speed;
    private final float lifeSecond;
    private final float damageAmount;
    private final int bulletAmount;
    private final ExplosionData explosionData;

    public BulletData(float speed, float lifeSecond, float damageAmount, int bulletAmount, ExplosionData explosionData) {
        this.speed = speed;
        this.lifeSecond = lifeSecond;
        this.damageAmount = damageAmount;
        this.bulletAmount = bulletAmount;
        this.explosionData = explosionData;
    }

    public float getSpeed() { return speed; }
    public float getLifeSecond() { return lifeSecond; }
    public float getDamageAmount() { return damageAmount; }
    public int getBulletAmount() { return bulletAmount; }
    public ExplosionData getExplosionData() { return explosionData; }
}
