// Stand-in for Minecraft's ReloadableResourceManager (not the real class): pack files read from the classpath, plus reload listeners.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final Set<String> namespaces = new TreeSet<>();

    public ReloadableResourceManager(PackType type) { this.type = type; }

    /** <directory>/<namespace>/<path> on the classpath, e.g. assets/lorvilor/textures/x.png. */
    @Override public Optional<Resource> getResource(ResourceLocation id) {
        String path = type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
        URL url = Thread.currentThread().getContextClassLoader().getResource(path);
        if (url == null) return Optional.empty();
        namespaces.add(id.getNamespace());
        return Optional.of(new Resource(url::openStream));
    }
    @Override public Set<String> getNamespaces() { return namespaces; }
    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }
    /** Reloads every listener in turn on this thread. */
    public void reload() {
        for (PreparableReloadListener l : listeners) l.reload(this, Runnable::run, Runnable::run).join();
    }
}
