// Stand-in for Iron's Spells' CastSource (not the real class): what a cast comes from, and whether it spends mana.
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource {
    SPELLBOOK(true), SCROLL(false), SWORD(true), MOB(false), COMMAND(false), NONE(false);

    private final boolean consumesMana;

    CastSource(boolean consumesMana) {
        this.consumesMana = consumesMana;
    }

    public boolean consumesMana() {
        return consumesMana;
    }
}
