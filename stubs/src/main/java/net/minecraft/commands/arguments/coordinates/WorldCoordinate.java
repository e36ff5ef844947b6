// Stand-in for Minecraft's WorldCoordinate (not the real class): one absolute or ~relative coordinate.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public record WorldCoordinate(boolean relative, double value) {
    public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.missing.double", "Expected a coordinate"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.missing.int", "Expected a block position"));

    public double get(double base) { return relative ? value + base : value; }

    /** centerCorrect: an absolute whole number means the middle of the block (x.5). */
    public static WorldCoordinate parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        // A ^ here falls through to the number read and fails there, whereas the game reports that
        // world and local coordinates are mixed.
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        if (reader.canRead() && reader.peek() != ' ') {
            int start = reader.getCursor();
            double v = reader.readDouble();
            boolean whole = !reader.getString().substring(start, reader.getCursor()).contains(".");
            return new WorldCoordinate(relative, v + (!relative && centerCorrect && whole ? 0.5 : 0));
        }
        if (!relative) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        return new WorldCoordinate(true, 0);
    }

    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_EXPECTED_INT.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        if (reader.canRead() && reader.peek() != ' ') return new WorldCoordinate(relative, relative ? reader.readDouble() : reader.readInt());
        if (!relative) throw ERROR_EXPECTED_INT.createWithContext(reader);
        return new WorldCoordinate(true, 0);
    }
}
