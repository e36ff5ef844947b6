// Stand-in for Minecraft's RotationArgument (not the real class): a "yaw pitch" argument (~ for relative).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;

public class RotationArgument implements ArgumentType<Coordinates> {
    public static RotationArgument rotation() { return new RotationArgument(); }

    public static Coordinates getRotation(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class);
    }

    /** Typed as yaw then pitch; held as (pitch, yaw, 0) so getRotation gives Vec2(xRot, yRot). */
    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate yaw = WorldCoordinate.parseDouble(reader, false);
        WorldCoordinates.separator(reader, start);
        WorldCoordinate pitch = WorldCoordinate.parseDouble(reader, false);
        return new WorldCoordinates(pitch, yaw, new WorldCoordinate(true, 0));
    }
}
