/*
 * Registers three TaC:Z interop handler classes on NeoForge's event bus, so their annotated
 * listeners start receiving game events.
 */
package dev.lorvilor.compat.tacz;

import net.neoforged.neoforge.common.NeoForge;

/** Registers the TaC:Z-interop event handlers. */
public final class TaczEvents {
    private TaczEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(SuppressionHandler.class);
        NeoForge.EVENT_BUS.register(EndermanHandler.class);
        NeoForge.EVENT_BUS.register(GunListHandler.class);
    }
}
