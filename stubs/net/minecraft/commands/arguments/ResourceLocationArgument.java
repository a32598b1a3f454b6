// Stand-in for Minecraft's ResourceLocationArgument: a namespaced id such as "minecraft:ore_iron".
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
	private static final SimpleCommandExceptionType ERROR_INVALID_ID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

	public static ResourceLocationArgument id() {
		return new ResourceLocationArgument();
	}

	@Override
	public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
		return read(reader);
	}

	/**
	 * Reads the characters an id may hold; a missing namespace means "minecraft".
	 */
	public static ResourceLocation read(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		while (reader.canRead() && isAllowedInId(reader.peek())) {
			reader.skip();
		}
		String id = reader.getString().substring(start, reader.getCursor());
		ResourceLocation location = ResourceLocation.tryParse(id);
		// An empty run of characters is refused here before tryParse; the game's reader leaves
		// that decision to the id parser.
		if (id.isEmpty() || location == null) {
			reader.setCursor(start);
			throw ERROR_INVALID_ID.createWithContext(reader);
		}
		return location;
	}

	private static boolean isAllowedInId(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
	}
}
