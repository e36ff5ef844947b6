// Stand-in for Iron's Spells' SchoolType (not the real class): a school's id and its colour.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Schools here are fixed constants with hard-coded colours, whereas Iron's Spells registers its
 * schools as entries of its own school registry.
 */
public record SchoolType(ResourceLocation getId, Vector3f getTargetingColor) {
    public static final SchoolType FIRE = of("fire", 1.0f, 0.45f, 0.1f);
    public static final SchoolType ICE = of("ice", 0.6f, 0.85f, 1.0f);
    public static final SchoolType LIGHTNING = of("lightning", 0.4f, 0.6f, 1.0f);
    public static final SchoolType HOLY = of("holy", 1.0f, 0.95f, 0.5f);
    public static final SchoolType NATURE = of("nature", 0.4f, 0.9f, 0.3f);
    public static final SchoolType EVOCATION = of("evocation", 0.9f, 0.9f, 0.9f);

    private static SchoolType of(String path, float r, float g, float b) {
        return new SchoolType(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path), new Vector3f(r, g, b));
    }
}
