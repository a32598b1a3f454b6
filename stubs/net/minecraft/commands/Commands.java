// Stand-in for Minecraft's Commands: the server's command dispatcher, the node builders, and running a typed command line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return this.dispatcher;
	}

	/**
	 * Runs a command line, with or without its leading slash. Syntax errors and failures inside the
	 * command are reported to the source as failures.
	 */
	public void performPrefixedCommand(CommandSourceStack source, String command) {
		command = command.startsWith("/") ? command.substring(1) : command;
		try {
			this.dispatcher.execute(command, source);
		} catch (CommandSyntaxException e) {
			source.sendFailure(Component.literal(e.getMessage()));
		} catch (Exception e) {
			source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
		}
	}

	public enum CommandSelection {
		ALL,
		DEDICATED,
		INTEGRATED
	}
}
