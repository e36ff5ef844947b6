// Stand-in for Minecraft's EntityTypeTest (not the real class): narrows an entity to a type, or null.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return cls.isInstance(value) ? cls.cast(value) : null; }
        };
    }

    T tryCast(B value);
}
