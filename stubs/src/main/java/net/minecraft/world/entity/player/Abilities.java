// Stand-in for Minecraft's Abilities (not the real class): only the members the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
