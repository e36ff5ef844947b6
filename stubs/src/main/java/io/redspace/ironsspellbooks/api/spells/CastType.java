// Stand-in for Iron's Spells' CastType (not the real class).
package io.redspace.ironsspellbooks.api.spells;

public enum CastType { NONE, INSTANT, LONG, CONTINUOUS }
