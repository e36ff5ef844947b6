// Stand-in for Minecraft's DefaultedRegistry (not the real class): a registry answering unknown ids with its default entry.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
