// Stand-in for Minecraft's ResourceManager (not the real class): finds pack files by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);
    default Set<String> getNamespaces() { return Set.of(); }

    default Resource getResourceOrThrow(ResourceLocation id) throws java.io.FileNotFoundException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
    }
}
