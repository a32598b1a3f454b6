// Stand-in for Minecraft's FormattedCharSink: receives the characters of a text one by one with their style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
	boolean accept(int index, Style style, int codePoint);
}
