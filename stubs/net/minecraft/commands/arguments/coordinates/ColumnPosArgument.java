// Stand-in for Minecraft's ColumnPosArgument: an x and z block coordinate, each absolute or relative ("~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class ColumnPosArgument implements ArgumentType<Coordinates> {
	/**
	 * The error text is a fixed English message here, unlike Minecraft, which builds it from a
	 * translatable component.
	 */
	public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 2 coordinates)"));

	public static ColumnPosArgument columnPos() {
		return new ColumnPosArgument();
	}

	@Override
	public Coordinates parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		if (!reader.canRead()) {
			throw ERROR_NOT_COMPLETE.createWithContext(reader);
		}
		WorldCoordinate x = WorldCoordinate.parseInt(reader);
		if (!reader.canRead() || reader.peek() != ' ') {
			reader.setCursor(start);
			throw ERROR_NOT_COMPLETE.createWithContext(reader);
		}
		reader.skip();
		WorldCoordinate z = WorldCoordinate.parseInt(reader);
		return new WorldCoordinates(x, new WorldCoordinate(true, 0), z);
	}
}
