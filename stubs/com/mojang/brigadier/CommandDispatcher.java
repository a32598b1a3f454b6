// Stand-in for brigadier's CommandDispatcher: parses input against the command tree, runs the command it ends on and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

	private final RootCommandNode<S> root;

	public CommandDispatcher() {
		this(new RootCommandNode<>());
	}

	public CommandDispatcher(RootCommandNode<S> root) {
		this.root = root;
	}

	public RootCommandNode<S> getRoot() {
		return this.root;
	}

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> build = command.build();
		this.root.addChild(build);
		return build;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		return this.execute(this.parse(input, source));
	}

	/**
	 * Throws the parse error when the input was not used up, or an unknown command error when the
	 * input ends on a node without a command.
	 */
	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		StringReader reader = parse.getReader();
		if (reader.canRead()) {
			if (parse.getExceptions().size() == 1) {
				throw parse.getExceptions().values().iterator().next();
			}
			if (parse.getContext().getRange().getStart() == parse.getContext().getRange().getEnd()) {
				throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
			}
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
		}
		CommandContext<S> context = parse.getContext().build();
		Command<S> command = context.getCommand();
		if (command == null) {
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
		}
		// Runs the one command; brigadier also follows forks and redirects and reports results to
		// a consumer.
		return command.run(context);
	}

	public ParseResults<S> parse(String command, S source) {
		return this.parse(new StringReader(command), source);
	}

	public ParseResults<S> parse(StringReader command, S source) {
		return this.parseNodes(this.root, command, new CommandContextBuilder<>(source, command.getCursor()));
	}

	/**
	 * Tries every child that fits the next word and keeps the attempt that used up the input, or
	 * else the one that got furthest.
	 */
	private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
		S source = contextSoFar.getSource();
		Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
		List<ParseResults<S>> potentials = new ArrayList<>();
		int cursor = original.getCursor();
		for (CommandNode<S> child : node.getRelevantNodes(original)) {
			if (!child.canUse(source)) {
				continue;
			}
			CommandContextBuilder<S> context = contextSoFar.copy();
			StringReader reader = new StringReader(original);
			try {
				// Only syntax errors are caught; brigadier also records a node's RuntimeException
				// as a parse error.
				child.parse(reader, context);
				if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
					throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
				}
			} catch (CommandSyntaxException e) {
				errors.put(child, e);
				continue;
			}
			context.withCommand(child.getCommand());
			// Redirects are ignored; brigadier checks canRead(1) for a redirecting child and
			// parses on from its target.
			if (reader.canRead(2)) {
				reader.skip();
				potentials.add(this.parseNodes(child, reader, context));
			} else {
				potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
			}
		}
		ParseResults<S> best = null;
		for (ParseResults<S> result : potentials) {
			if (best == null || this.isBetter(result, best)) {
				best = result;
			}
		}
		if (best != null) {
			return best;
		}
		StringReader reader = new StringReader(original);
		reader.setCursor(cursor);
		return new ParseResults<>(contextSoFar, reader, errors);
	}

	/**
	 * The cursor tiebreak is this stub's own; brigadier ranks by leftover input and errors only,
	 * keeping the earlier child on ties.
	 */
	private boolean isBetter(ParseResults<S> a, ParseResults<S> b) {
		if (a.getReader().canRead() != b.getReader().canRead()) {
			return !a.getReader().canRead();
		}
		if (a.getExceptions().isEmpty() != b.getExceptions().isEmpty()) {
			return a.getExceptions().isEmpty();
		}
		return a.getReader().getCursor() > b.getReader().getCursor();
	}
}
