// Stand-in for Minecraft's FormattedCharSequence: a styled text handed out character by character (a laid-out line).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
	FormattedCharSequence EMPTY = sink -> true;

	boolean accept(FormattedCharSink sink);

	static FormattedCharSequence forward(String text, Style style) {
		return text.isEmpty() ? EMPTY : sink -> {
			for(int i = 0; i < text.length(); i++)
				if(!sink.accept(i, style, text.charAt(i)))
					return false;
			return true;
		};
	}
}
