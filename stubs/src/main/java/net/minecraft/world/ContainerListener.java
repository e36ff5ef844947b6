// Stand-in for Minecraft's ContainerListener (not the real class): only the members the mod calls.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
