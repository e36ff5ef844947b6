// Stand-in for TACZ's CommonGunIndex (not the real class): a gun's type and data as read from its pack.
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.data.gun.GunData;

public record CommonGunIndex(String getType, GunData getGunData) {
}
