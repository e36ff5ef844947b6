// Stand-in for Brigadier's ImmutableStringReader (not the real interface): read-only view of a command reader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
    boolean canRead();
    String getRemaining();
}
