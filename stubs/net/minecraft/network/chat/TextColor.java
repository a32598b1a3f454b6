// Stand-in for Minecraft's TextColor: an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
	private final int value;

	private TextColor(int value) {
		this.value = value & 0xFFFFFF;
	}

	public static TextColor fromRgb(int value) {
		return new TextColor(value);
	}

	public static TextColor fromLegacyFormat(ChatFormatting format) {
		// Keeps no format name, unlike Minecraft, so it prints and compares as plain RGB.
		return format.isColor() ? new TextColor(format.getColor()) : null;
	}

	public int getValue() {
		return this.value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TextColor color && color.value == this.value;
	}

	@Override
	public int hashCode() {
		return this.value;
	}

	@Override
	public String toString() {
		return String.format("#%06X", this.value);
	}
}
