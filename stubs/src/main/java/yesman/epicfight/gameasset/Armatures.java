// Stand-in for Epic Fight's Armatures (not the real class).
package yesman.epicfight.gameasset;

import yesman.epicfight.api.model.Armature;

public final class Armatures {
    public static final Armature BIPED = new Armature("biped");

    private Armatures() {}
}
