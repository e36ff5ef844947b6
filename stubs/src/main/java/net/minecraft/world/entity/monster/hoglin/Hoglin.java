// Stand-in for Minecraft's Hoglin (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster.hoglin;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Brain-driven like the piglins. */
public class Hoglin extends Animal implements Enemy {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }

    @Override
    protected Brain<?> makeBrain() {
        return new Brain<Hoglin>(List.of(MemoryModuleType.ATTACK_TARGET, MemoryModuleType.WALK_TARGET, MemoryModuleType.ANGRY_AT));
    }

    /**
     * Does nothing here; Minecraft's Hoglin stores the flag, which stops it turning into a zoglin
     * outside the Nether.
     */
    public void setImmuneToZombification(boolean b) {}
    @Override public boolean isFood(ItemStack stack) { return isItem(stack, "crimson_fungus"); }
}
