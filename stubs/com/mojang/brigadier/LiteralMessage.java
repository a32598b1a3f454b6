// Stand-in for brigadier's LiteralMessage: a plain-text Message.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
	private final String text;

	public LiteralMessage(String text) {
		this.text = text;
	}

	@Override
	public String getString() {
		return this.text;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
