// Stand-in for Minecraft's CollisionContext (not the real class): who asks for a collision shape.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() { return new CollisionContext() {}; }
}
