// Stand-in for Minecraft's Vex (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    private Mob owner;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void registerGoals() { addHostileGoals(1.0); }

    public Mob getOwner() { return owner; }
    public void setOwner(Mob owner) { this.owner = owner; }
}
