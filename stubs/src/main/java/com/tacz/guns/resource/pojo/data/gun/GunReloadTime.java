// Stand-in for TACZ's reload timing data (not the real class): seconds for an empty and a tactical reload.
package com.tacz.guns.resource.pojo.data.gun;

public record GunReloadTime(float getEmptyTime, float getTacticalTime) {
}
