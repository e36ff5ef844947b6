package dev.lorvilor.platform;

import net.minecraft.resources.ResourceLocation;

/**
 * Resource ids. Both throw on characters an id may not hold, like
 * ResourceLocation itself; callers that read ids from files catch that.
 */
public final class Ids {
    private Ids() {
    }

    public static ResourceLocation of(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /** An id in the minecraft namespace. */
    public static ResourceLocation vanilla(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }
}
