// Stand-in for brigadier's LiteralCommandNode: a fixed word of the command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
	private final String literal;

	public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
		super(command, requirement);
		this.literal = literal;
	}

	@Override
	public String getName() {
		return this.literal;
	}

	@Override
	public String getUsageText() {
		return this.literal;
	}

	/**
	 * The word must match exactly and end at a space or at the end of the input.
	 */
	@Override
	public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
		int start = reader.getCursor();
		if (reader.canRead(this.literal.length()) && reader.getString().startsWith(this.literal, start)) {
			int end = start + this.literal.length();
			reader.setCursor(end);
			if (!reader.canRead() || reader.peek() == ' ') {
				contextBuilder.withNode(this, StringRange.between(start, end));
				return;
			}
			reader.setCursor(start);
		}
		throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().createWithContext(reader, this.literal);
	}
}
