/*
 * Exposes EnderMan's teleport method through a Mixin invoker so code outside the class can call
 * it.
 */
package dev.lorvilor.mixin;

import net.minecraft.world.entity.monster.EnderMan;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EnderMan.class)
public interface EnderManAccessor {

    /**
     * Callers cast an EnderMan to this interface and get back the teleport call's own boolean
     * result.
     */
    @Invoker("teleport")
    boolean lorvilor$teleport();
}
