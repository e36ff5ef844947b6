// Stand-in for Minecraft's MobCategory (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

/**
 * Unlike Minecraft's MobCategory, no spawn cap or despawn distances are kept, and friendliness has
 * no getter.
 */
public enum MobCategory {
    MONSTER("monster", false, false), CREATURE("creature", true, true), AMBIENT("ambient", true, false),
    AXOLOTLS("axolotls", true, false), UNDERGROUND_WATER_CREATURE("underground_water_creature", true, false),
    WATER_CREATURE("water_creature", true, false), WATER_AMBIENT("water_ambient", true, false), MISC("misc", true, true);

    private final String name;
    private final boolean friendly, persistent;

    MobCategory(String name, boolean friendly, boolean persistent) {
        this.name = name;
        this.friendly = friendly;
        this.persistent = persistent;
    }

    public String getName() { return name; }
    public String getSerializedName() { return name; }
    public boolean isPersistent() { return persistent; }
}
