// Stand-in for Iron's Spells' SpellSelectionManager (not the real class): the equipment slot names a cast comes from.
package io.redspace.ironsspellbooks.api.magic;

public final class SpellSelectionManager {
    public static final String MAINHAND = "mainhand";
    public static final String OFFHAND = "offhand";

    private SpellSelectionManager() {}
}
