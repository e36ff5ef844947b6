/*
 * Always reports a config screen as available and builds NeoForge's ConfigurationScreen for the
 * given container, which returns to parent when closed.
 */
package dev.lorvilor.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

/** Opens the mod's options screen, using NeoForge's configuration screen. */
public final class ConfigScreens {
    private ConfigScreens() {}

    public static boolean available() {
        return true;
    }

    public static Screen create(ModContainer container, Screen parent) {
        return new ConfigurationScreen(container, parent);
    }
}
