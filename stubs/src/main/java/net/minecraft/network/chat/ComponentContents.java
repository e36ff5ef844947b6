// Stand-in for Minecraft's ComponentContents (not the real interface): the own text of a component, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The resolved text of these contents (translations looked up now). */
    String resolve();
}
