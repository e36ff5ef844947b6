// Stand-in for Minecraft's CommandBuildContext (not the real interface): registry look-ups for command arguments.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
