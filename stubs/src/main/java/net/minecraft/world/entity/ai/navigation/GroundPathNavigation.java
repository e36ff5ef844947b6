// Stand-in for Minecraft's GroundPathNavigation (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors, canPassDoors = true, avoidSun;

    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    public void setCanOpenDoors(boolean b) { canOpenDoors = b; }
    public boolean canOpenDoors() { return canOpenDoors; }
    public void setCanPassDoors(boolean b) { canPassDoors = b; }
    public boolean canPassDoors() { return canPassDoors; }
    public void setAvoidSun(boolean b) { avoidSun = b; }
}
