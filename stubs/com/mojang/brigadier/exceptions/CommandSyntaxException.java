// Stand-in for brigadier's CommandSyntaxException: a parse or run error with its message and the input position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
	public static final int CONTEXT_AMOUNT = 10;
	public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

	private final CommandExceptionType type;
	private final Message message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(CommandExceptionType type, Message message) {
		this(type, message, null, -1);
	}

	public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
		super(message.getString(), null, false, false);
		this.type = type;
		this.message = message;
		this.input = input;
		this.cursor = cursor;
	}

	/**
	 * The message, followed by where in the input it happened, e.g.
	 * "Unknown command at position 7: /pregen <--[HERE]".
	 */
	@Override
	public String getMessage() {
		String context = this.getContext();
		return context == null ? this.message.getString() : this.message.getString() + " at position " + this.cursor + ": " + context;
	}

	/**
	 * Up to ten characters before the error position, with a marker, or null without input.
	 */
	public String getContext() {
		if (this.input == null || this.cursor < 0) {
			return null;
		}
		int cursor = Math.min(this.input.length(), this.cursor);
		StringBuilder builder = new StringBuilder();
		if (cursor > CONTEXT_AMOUNT) {
			builder.append("...");
		}
		builder.append(this.input, Math.max(0, cursor - CONTEXT_AMOUNT), cursor);
		builder.append("<--[HERE]");
		return builder.toString();
	}
}
