// Stand-in for TACZ's FeedType (not the real class): where a gun's rounds come from.
package com.tacz.guns.resource.pojo.data.gun;

public enum FeedType { MAGAZINE, MANUAL, INVENTORY, FUEL }
