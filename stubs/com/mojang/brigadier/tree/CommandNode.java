// Stand-in for brigadier's CommandNode: a node of the command tree with its children, requirement and command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
	private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
	private final Predicate<S> requirement;
	private Command<S> command;

	protected CommandNode(Command<S> command, Predicate<S> requirement) {
		this.command = command;
		this.requirement = requirement;
	}

	public Command<S> getCommand() {
		return this.command;
	}

	public Collection<CommandNode<S>> getChildren() {
		return this.children.values();
	}

	public CommandNode<S> getChild(String name) {
		return this.children.get(name);
	}

	public boolean canUse(S source) {
		return this.requirement.test(source);
	}

	/**
	 * A child with a name that is already taken is merged into the existing one: its command
	 * replaces the old one and its children are added below.
	 */
	public void addChild(CommandNode<S> node) {
		if (node instanceof RootCommandNode) {
			throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");
		}
		CommandNode<S> child = this.children.get(node.getName());
		if (child != null) {
			if (node.getCommand() != null) {
				child.command = node.getCommand();
			}
			for (CommandNode<S> grandchild : node.getChildren()) {
				child.addChild(grandchild);
			}
			return;
		}
		this.children.put(node.getName(), node);
		if (node instanceof LiteralCommandNode<S> literal) {
			this.literals.put(node.getName(), literal);
		} else if (node instanceof ArgumentCommandNode<S, ?> argument) {
			this.arguments.put(node.getName(), argument);
		}
	}

	/**
	 * A literal that matches the next word wins over the arguments; otherwise every argument is a
	 * candidate.
	 */
	public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input) {
		if (!this.literals.isEmpty()) {
			int cursor = input.getCursor();
			while (input.canRead() && input.peek() != ' ') {
				input.skip();
			}
			String text = input.getString().substring(cursor, input.getCursor());
			input.setCursor(cursor);
			LiteralCommandNode<S> literal = this.literals.get(text);
			if (literal != null) {
				return List.of(literal);
			}
		}
		return new ArrayList<>(this.arguments.values());
	}

	public abstract String getName();

	public abstract String getUsageText();

	public abstract void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException;
}
