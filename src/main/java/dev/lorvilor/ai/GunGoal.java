package dev.lorvilor.ai;

/**
 * Marker for combat goals that assume a gun in hand.
 */
public interface GunGoal {
}
