// Stand-in for Brigadier's LiteralMessage (not the real class): a plain-string Message.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
