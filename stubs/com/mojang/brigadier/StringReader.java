// Stand-in for brigadier's StringReader: a cursor over the command text with the typed reads the argument types use.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A cursor over command text with Brigadier's typed reads, which match Brigadier's own; unlike the
 * real StringReader, this stub has no skipWhitespace, expect, readLong or readDouble.
 */
public class StringReader implements ImmutableStringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) {
		this.string = string;
	}

	public StringReader(StringReader other) {
		this.string = other.string;
		this.cursor = other.cursor;
	}

	public String getString() {
		return this.string;
	}

	public int getCursor() {
		return this.cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public String getRemaining() {
		return this.string.substring(this.cursor);
	}

	public boolean canRead(int length) {
		return this.cursor + length <= this.string.length();
	}

	public boolean canRead() {
		return this.canRead(1);
	}

	public char peek() {
		return this.string.charAt(this.cursor);
	}

	public char peek(int offset) {
		return this.string.charAt(this.cursor + offset);
	}

	public char read() {
		return this.string.charAt(this.cursor++);
	}

	public void skip() {
		this.cursor++;
	}

	public static boolean isAllowedNumber(char c) {
		return c >= '0' && c <= '9' || c == '.' || c == '-';
	}

	public static boolean isAllowedInUnquotedString(char c) {
		return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
	}

	public static boolean isQuotedStringStart(char c) {
		return c == '"' || c == '\'';
	}

	private String readNumber() {
		int start = this.cursor;
		while (this.canRead() && isAllowedNumber(this.peek())) {
			this.skip();
		}
		return this.string.substring(start, this.cursor);
	}

	public int readInt() throws CommandSyntaxException {
		int start = this.cursor;
		String number = this.readNumber();
		if (number.isEmpty()) {
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedInt().createWithContext(this);
		}
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			this.cursor = start;
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidInt().createWithContext(this, number);
		}
	}

	public float readFloat() throws CommandSyntaxException {
		int start = this.cursor;
		String number = this.readNumber();
		if (number.isEmpty()) {
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedFloat().createWithContext(this);
		}
		try {
			return Float.parseFloat(number);
		} catch (NumberFormatException e) {
			this.cursor = start;
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidFloat().createWithContext(this, number);
		}
	}

	public String readUnquotedString() {
		int start = this.cursor;
		while (this.canRead() && isAllowedInUnquotedString(this.peek())) {
			this.skip();
		}
		return this.string.substring(start, this.cursor);
	}

	public String readQuotedString() throws CommandSyntaxException {
		if (!this.canRead()) {
			return "";
		}
		char quote = this.peek();
		if (!isQuotedStringStart(quote)) {
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedStartOfQuote().createWithContext(this);
		}
		this.skip();
		StringBuilder result = new StringBuilder();
		boolean escaped = false;
		while (this.canRead()) {
			char c = this.read();
			if (escaped) {
				if (c != quote && c != '\\') {
					this.setCursor(this.getCursor() - 1);
					throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidEscape().createWithContext(this, String.valueOf(c));
				}
				result.append(c);
				escaped = false;
			} else if (c == '\\') {
				escaped = true;
			} else if (c == quote) {
				return result.toString();
			} else {
				result.append(c);
			}
		}
		throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedEndOfQuote().createWithContext(this);
	}

	public String readString() throws CommandSyntaxException {
		if (this.canRead() && isQuotedStringStart(this.peek())) {
			return this.readQuotedString();
		}
		return this.readUnquotedString();
	}

	public boolean readBoolean() throws CommandSyntaxException {
		int start = this.cursor;
		String value = this.readString();
		if (value.isEmpty()) {
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedBool().createWithContext(this);
		}
		if (value.equals("true")) {
			return true;
		}
		if (value.equals("false")) {
			return false;
		}
		this.cursor = start;
		throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidBool().createWithContext(this, value);
	}
}
