// Stand-in for Minecraft's ArgumentTypeInfo: the registered description of an argument type, able to make an instance of it.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.arguments.ArgumentType;

import net.minecraft.commands.CommandBuildContext;

public interface ArgumentTypeInfo<A extends ArgumentType<?>, T extends ArgumentTypeInfo.Template<A>> {
	T unpack(A argument);

	interface Template<A extends ArgumentType<?>> {
		A instantiate(CommandBuildContext context);

		ArgumentTypeInfo<A, ?> type();
	}
}
