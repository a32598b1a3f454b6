// Stand-in for Minecraft's ComponentContents: the own text of one component (without its siblings).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
	<T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
