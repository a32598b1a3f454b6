package velrifen.common.utils.misc;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds a command tree as a stack: literal and arg add a child below the node on top and put it
 * on top, pop goes back up, popTop goes back to the root and merge hangs another builder's root
 * below the top. A node given an action can end the command, so every argument after the first
 * action is optional.
 */
public class CommandBuilder {
	LiteralCommandNode<CommandSourceStack> root;
	Deque<CommandNode<CommandSourceStack>> stack = new ArrayDeque<>();

	public CommandBuilder(String name) {
		this(Commands.literal(name));
	}

	public CommandBuilder(LiteralArgumentBuilder<CommandSourceStack> builder) {
		this.root = builder.build();
		this.stack.push(this.root);
	}

	public CommandBuilder literal(String name) {
		return this.push(Commands.literal(name).build());
	}

	public CommandBuilder literal(String name, Consumer<CommandWrapper> action) {
		return this.push(Commands.literal(name).executes(action(action)).build());
	}

	public CommandBuilder arg(String name, ArgumentType<?> type) {
		return this.push(Commands.argument(name, type).build());
	}

	public CommandBuilder arg(String name, ArgumentType<?> type, Consumer<CommandWrapper> action) {
		return this.push(Commands.argument(name, type).executes(action(action)).build());
	}

	public CommandBuilder arg(String name, ArgumentType<?> type, SuggestionProvider<CommandSourceStack> suggestions) {
		return this.push(Commands.argument(name, type).suggests(suggestions).build());
	}

	public CommandBuilder arg(String name, ArgumentType<?> type, SuggestionProvider<CommandSourceStack> suggestions, Consumer<CommandWrapper> action) {
		return this.push(Commands.argument(name, type).suggests(suggestions).executes(action(action)).build());
	}

	/**
	 * A node whose name already exists below the top is merged into that one, which goes on top.
	 */
	private CommandBuilder push(CommandNode<CommandSourceStack> node) {
		CommandNode<CommandSourceStack> parent = this.stack.peek();
		parent.addChild(node);
		this.stack.push(parent.getChild(node.getName()));
		return this;
	}

	public CommandBuilder pop() {
		return this.pop(1);
	}

	/**
	 * Goes up the given number of nodes, but never above the root.
	 */
	public CommandBuilder pop(int amount) {
		for (int i = 0; i < amount && this.stack.size() > 1; i++) {
			this.stack.pop();
		}
		return this;
	}

	public CommandBuilder popTop() {
		return this.pop(this.stack.size());
	}

	public CommandBuilder merge(CommandBuilder builder) {
		this.stack.peek().addChild(builder.build());
		return this;
	}

	public LiteralCommandNode<CommandSourceStack> build() {
		return this.root;
	}

	public static Command<CommandSourceStack> action(Consumer<CommandWrapper> action) {
		return context -> {
			action.accept(new CommandWrapper(context));
			return Command.SINGLE_SUCCESS;
		};
	}

	/**
	 * Suggests the supplied names that start with what was typed, ignoring case.
	 */
	public static SuggestionProvider<CommandSourceStack> suggestions(Supplier<Collection<String>> names) {
		return (context, builder) -> {
			String typed = builder.getRemainingLowerCase();
			for (String name : names.get()) {
				if (name.toLowerCase(Locale.ROOT).startsWith(typed)) {
					builder.suggest(name);
				}
			}
			return builder.buildFuture();
		};
	}

	/**
	 * Suggests the supplied ids whose full id or path starts with what was typed.
	 */
	public static SuggestionProvider<CommandSourceStack> resourceSuggestions(Supplier<Collection<ResourceLocation>> ids) {
		return (context, builder) -> {
			String typed = builder.getRemainingLowerCase();
			for (ResourceLocation id : ids.get()) {
				if (id.toString().startsWith(typed) || id.getPath().startsWith(typed)) {
					builder.suggest(id.toString());
				}
			}
			return builder.buildFuture();
		};
	}
}
