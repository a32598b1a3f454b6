// Stand-in for NeoForge's EnumArgument: one constant of an enum by its exact name.
package net.neoforged.neoforge.server.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;

import java.util.Arrays;

/**
 * Gives no tab suggestions, unlike NeoForge, which suggests the enum's constant names.
 */
public class EnumArgument<T extends Enum<T>> implements ArgumentType<T> {
	private static final Dynamic2CommandExceptionType INVALID_ENUM = new Dynamic2CommandExceptionType((found, constants) -> new LiteralMessage("Invalid enum value '" + found + "', expected one of: " + constants));
	private final Class<T> enumClass;

	private EnumArgument(Class<T> enumClass) {
		this.enumClass = enumClass;
	}

	public static <R extends Enum<R>> EnumArgument<R> enumArgument(Class<R> enumClass) {
		return new EnumArgument<>(enumClass);
	}

	@Override
	public T parse(StringReader reader) throws CommandSyntaxException {
		String name = reader.readUnquotedString();
		try {
			return Enum.valueOf(this.enumClass, name);
		} catch (IllegalArgumentException e) {
			throw INVALID_ENUM.createWithContext(reader, name, Arrays.toString(this.enumClass.getEnumConstants()));
		}
	}
}
