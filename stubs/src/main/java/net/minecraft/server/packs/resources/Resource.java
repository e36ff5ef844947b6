// Stand-in for Minecraft's Resource (not the real class): one file of a pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> stream;

    public Resource(IoSupplier<InputStream> stream) { this.stream = stream; }

    public InputStream open() throws IOException { return stream.get(); }
}
