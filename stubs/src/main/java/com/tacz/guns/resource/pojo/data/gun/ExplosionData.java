// Stand-in for TACZ's ExplosionData (not the real class): the blast of an explosive round.
package com.tacz.guns.resource.pojo.data.gun;

public class ExplosionData {
    private final boolean explode;
    private final float radius;
    private final float damage;

    public ExplosionData(boolean explode, float radius, float damage) {
        this.explode = explode;
        this.radius = radius;
        this.damage = damage;
    }

    public boolean isExplode() { return explode; }
    public float getRadius() { return radius; }
    public float getDamage() { return damage; }
}
