// Stand-in for TACZ's CommonAmmoIndex (not the real class).
package com.tacz.guns.resource.index;

public record CommonAmmoIndex(int getStackSize) {
}
