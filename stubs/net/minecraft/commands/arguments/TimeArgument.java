// Stand-in for Minecraft's TimeArgument: a duration in ticks, typed as a number with an optional unit (t, s = 20 ticks, d = 24000 ticks).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Map;

/**
 * This stub offers no suggestions or examples, unlike Minecraft's TimeArgument, which suggests the
 * unit letters after a typed number and lists examples such as 0d.
 */
public class TimeArgument implements ArgumentType<Integer> {
	private static final Map<String, Integer> UNITS = Map.of("d", 24000, "s", 20, "t", 1, "", 1);
	private static final SimpleCommandExceptionType ERROR_INVALID_UNIT = new SimpleCommandExceptionType(new LiteralMessage("Invalid unit"));
	private static final Dynamic2CommandExceptionType ERROR_TICK_COUNT_TOO_LOW = new Dynamic2CommandExceptionType((min, found) -> new LiteralMessage("Tick count must not be less than " + min + ", found " + found));
	private final int minimum;

	private TimeArgument(int minimum) {
		this.minimum = minimum;
	}

	public static TimeArgument time() {
		return new TimeArgument(0);
	}

	public static TimeArgument time(int minimum) {
		return new TimeArgument(minimum);
	}

	@Override
	public Integer parse(StringReader reader) throws CommandSyntaxException {
		float value = reader.readFloat();
		String unit = reader.readUnquotedString();
		Integer factor = UNITS.get(unit);
		if (factor == null) {
			throw ERROR_INVALID_UNIT.createWithContext(reader);
		}
		int ticks = Math.round(value * factor);
		if (ticks < this.minimum) {
			throw ERROR_TICK_COUNT_TOO_LOW.createWithContext(reader, this.minimum, ticks);
		}
		return ticks;
	}
}
