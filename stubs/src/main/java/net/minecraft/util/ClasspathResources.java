// Stand-in helper (not a Minecraft class): lists resource files under a classpath folder, in directories and jars.
package net.minecraft.util;

import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class ClasspathResources {
    private ClasspathResources() {}

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ClasspathResources.class.getClassLoader();
    }

    /** Every resource with this exact name, in classpath order. */
    public static List<URL> all(String name) {
        try {
            return Collections.list(loader().getResources(name));
        } catch (Exception e) {
            throw new IllegalStateException("Could not look up " + name, e);
        }
    }

    /** Names (like "data/ns/tags/block/x.json") of all files below the folder. */
    public static Set<String> list(String folder) {
        Set<String> names = new LinkedHashSet<>();
        try {
            for (URL root : all(folder + "/")) {
                if ("file".equals(root.getProtocol())) {
                    Path base = Path.of(root.toURI());
                    try (Stream<Path> walk = Files.walk(base)) {
                        walk.filter(Files::isRegularFile).forEach(p -> names.add(folder + "/" + base.relativize(p).toString().replace('\\', '/')));
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(e -> e.getName()).filter(n -> n.startsWith(folder + "/") && !n.endsWith("/")).forEach(names::add);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not list " + folder, e);
        }
        return names;
    }
}
