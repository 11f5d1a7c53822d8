// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Three world coordinates, each absolute or relative ({@code ~}, {@code ~1.5}); whole x/z get +0.5 like the game. */
public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    public record Coordinates(double[] values, boolean[] relative) {
        public Vec3 resolve(CommandSourceStack source) {
            Vec3 base = source.getPosition();
            return new Vec3(values[0] + (relative[0] ? base.f_82479_ : 0),
                    values[1] + (relative[1] ? base.f_82480_ : 0),
                    values[2] + (relative[2] ? base.f_82481_ : 0));
        }
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            // The game accepts ^ local coordinates, measured from the source's facing; this stub
            // rejects them.
            if (reader.canRead() && reader.peek() == '^') {
                throw CommandSyntaxException.at(reader, "Local coordinates are not supported here");
            }
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
            }
            if (!reader.canRead() || reader.peek() == ' ') {
                if (!relative[i]) {
                    throw CommandSyntaxException.at(reader, "Expected double");
                }
                continue;
            }
            int numberStart = reader.getCursor();
            values[i] = reader.readDouble();
            boolean whole = !reader.getString().substring(numberStart, reader.getCursor()).contains(".");
            if (!relative[i] && whole && i != 1) {
                values[i] += 0.5;
            }
        }
        return new Coordinates(values, relative);
    }
}
