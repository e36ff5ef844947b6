// Stand-in for Minecraft's LiquidSettings (not the real class): whether placed templates keep waterlogging.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings {
    IGNORE_WATERLOGGING, APPLY_WATERLOGGING
}
