// Stand-in for Minecraft's FormattedText: text that can be walked piece by piece with the style of each piece.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
	<T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

	@FunctionalInterface
	interface StyledContentConsumer<T> {
		Optional<T> accept(Style style, String text);
	}
}
