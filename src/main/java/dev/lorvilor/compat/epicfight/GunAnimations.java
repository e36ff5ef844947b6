package dev.lorvilor.compat.epicfight;

import net.neoforged.bus.api.IEventBus;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AimAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.gameasset.Armatures;

/**
 * Built-in biped gun hold and run animations, registered under the mod's
 * namespace.
 */
public final class GunAnimations {

    /**
     * Null until the registry event fires; onRegister assigns both.
     */
    public static AnimationManager.AnimationAccessor<AimAnimation> HOLD;
    public static AnimationManager.AnimationAccessor<StaticAnimation> RUN;

    private GunAnimations() {}

    /** Wire registration into the mod's event bus. */
    public static void register(IEventBus modBus) {
        // Nothing registers until Epic Fight posts its animation registry event on this bus.
        modBus.addListener(GunAnimations::onRegister);
    }

    private static void onRegister(AnimationManager.AnimationRegistryEvent event) {
        // Both accessors are created under the lorvilor namespace, so their paths must not
        // clash within it.
        event.newBuilder("lorvilor", builder -> {
            // Aim animation built from mid, high, low and mid hold clips.
            HOLD = builder.nextAccessor("biped/gun/hold",
                    id -> new AimAnimation(true, id, "biped/gun/hold_mid",
                            "biped/gun/hold_high", "biped/gun/hold_low", "biped/gun/hold_mid",
                            Armatures.BIPED));
            RUN = builder.nextAccessor("biped/gun/run",
                    id -> new StaticAnimation(true, id, Armatures.BIPED));
        });
    }
}
