// Stand-in for TACZ's GunReloadData (not the real class): feed type and reload times.
package com.tacz.guns.resource.pojo.data.gun;

public record GunReloadData(FeedType getType, GunReloadTime getFeed) {
}
