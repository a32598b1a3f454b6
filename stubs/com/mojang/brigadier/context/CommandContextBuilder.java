// Stand-in for brigadier's CommandContextBuilder: the context as it grows while the parser walks the tree.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContextBuilder<S> {
	private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
	private final S source;
	private Command<S> command;
	private StringRange range;

	public CommandContextBuilder(S source, int start) {
		this.source = source;
		this.range = StringRange.at(start);
	}

	public S getSource() {
		return this.source;
	}

	public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
		this.arguments.put(name, argument);
		return this;
	}

	public CommandContextBuilder<S> withCommand(Command<S> command) {
		this.command = command;
		return this;
	}

	public Command<S> getCommand() {
		return this.command;
	}

	/**
	 * Widens the parsed range over the node's part of the input.
	 */
	public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
		// The node is ignored here, unlike brigadier, which also records it in the list of parsed
		// nodes.
		this.range = StringRange.between(Math.min(this.range.getStart(), range.getStart()), Math.max(this.range.getEnd(), range.getEnd()));
		return this;
	}

	public StringRange getRange() {
		return this.range;
	}

	public CommandContextBuilder<S> copy() {
		CommandContextBuilder<S> copy = new CommandContextBuilder<>(this.source, this.range.getStart());
		copy.command = this.command;
		copy.range = this.range;
		copy.arguments.putAll(this.arguments);
		return copy;
	}

	public CommandContext<S> build() {
		return new CommandContext<>(this.source, new LinkedHashMap<>(this.arguments), this.command);
	}
}
