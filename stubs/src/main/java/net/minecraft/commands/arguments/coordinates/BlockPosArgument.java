// Stand-in for the host class net.minecraft.commands.arguments.coordinates.BlockPosArgument.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Three block coordinates, each a whole number or {@code ~}/{@code ~n} relative to the source's position. */
public final class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    /** The position (every cell of the stand-in's level counts as loaded). */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Vec3 o = ctx.getSource().getPosition();
        Coordinates c = ctx.getArgument(name, Coordinates.class);
        return new BlockPos(c.x.resolve(o.x), c.y.resolve(o.y), c.z.resolve(o.z));
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // Only plain numbers and ~ offsets are read here, so a ^ local coordinate fails with an
        // invalid-coordinate error in this stub, unlike the game's argument, which accepts ^
        // coordinates relative to where the source faces.
        Coord x = coord(reader);
        space(reader);
        Coord y = coord(reader);
        space(reader);
        return new Coordinates(x, y, coord(reader));
    }

    private static void space(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
        reader.skip();
    }

    private static Coord coord(StringReader reader) throws CommandSyntaxException {
        boolean rel = reader.canRead() && reader.peek() == '~';
        if (rel) reader.skip();
        int start = reader.getCursor();
        String s = reader.readUnquotedString();
        try {
            if (rel) return new Coord(true, s.isEmpty() ? 0 : Double.parseDouble(s));
            return new Coord(false, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid coordinate: " + s);
        }
    }

    record Coord(boolean relative, double value) {
        int resolve(double origin) { return relative ? Mth.floor(origin + value) : (int) value; }
    }

    /** The parsed coordinates. */
    public record Coordinates(Coord x, Coord y, Coord z) {}
}
