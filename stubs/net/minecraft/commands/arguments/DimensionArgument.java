// Stand-in for Minecraft's DimensionArgument: a dimension id; whether the level exists is checked where it is used.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;


import net.minecraft.resources.ResourceLocation;

public class DimensionArgument implements ArgumentType<ResourceLocation> {
	public static DimensionArgument dimension() {
		return new DimensionArgument();
	}

	/**
	 * Any well formed id parses; whether such a level exists is checked when it is used.
	 */
	@Override
	public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
		return ResourceLocationArgument.read(reader);
	}
}
