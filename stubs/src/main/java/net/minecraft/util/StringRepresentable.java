// Stand-in for Minecraft's StringRepresentable (not the real interface): values with a serialized name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
