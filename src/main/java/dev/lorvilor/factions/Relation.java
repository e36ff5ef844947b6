package dev.lorvilor.factions;

/**
 * How one faction relates to another.
 */
public enum Relation {
    /**
     * Exactly three relations; a switch over this enum must handle each.
     */
    ALLY,
    NEUTRAL,
    ENEMY,
}
