// Stand-in for Minecraft's WorldCoordinate: one axis of a position, absolute or relative ("~", "~5") to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class WorldCoordinate {
	public static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(new LiteralMessage("Expected whole coordinate"));
	private final boolean relative;
	private final double value;

	public WorldCoordinate(boolean relative, double value) {
		this.relative = relative;
		this.value = value;
	}

	public double get(double origin) {
		return this.relative ? this.value + origin : this.value;
	}

	/**
	 * A whole number, or "~" followed by an optional whole offset.
	 */
	public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
		// A leading '^' falls through to readInt and fails as an expected-integer error here,
		// while Minecraft reports mixed coordinate types.
		if (reader.canRead() && reader.peek() == '~') {
			reader.skip();
			if (!reader.canRead() || reader.peek() == ' ') {
				return new WorldCoordinate(true, 0);
			}
			return new WorldCoordinate(true, reader.readInt());
		}
		if (!reader.canRead() || reader.peek() == ' ') {
			throw ERROR_EXPECTED_INT.createWithContext(reader);
		}
		return new WorldCoordinate(false, reader.readInt());
	}
}
