// Stand-in for Minecraft's Component: styled chat text made of its own contents followed by its siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
	Style getStyle();

	ComponentContents getContents();

	List<Component> getSiblings();

	@Override
	default String getString() {
		StringBuilder builder = new StringBuilder();
		this.visit((style, text) -> {
			builder.append(text);
			return Optional.empty();
		}, Style.EMPTY);
		return builder.toString();
	}

	@Override
	default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
		Style style = this.getStyle().applyTo(parent);
		Optional<T> result = this.getContents().visit(consumer, style);
		for (int i = 0; result.isEmpty() && i < this.getSiblings().size(); i++) {
			result = this.getSiblings().get(i).visit(consumer, style);
		}
		return result;
	}

	/**
	 * The text as a sequence of styled characters, piece by piece in reading order.
	 */
	default FormattedCharSequence getVisualOrderText() {
		// Pieces always come out in reading order here. Minecraft instead asks the current
		// Language for the visual order, and on the client that can reorder right-to-left text.
		List<FormattedCharSequence> parts = new ArrayList<>();
		this.visit((style, text) -> {
			parts.add(FormattedCharSequence.forward(text, style));
			return Optional.empty();
		}, Style.EMPTY);
		return sink -> {
			for (FormattedCharSequence part : parts) {
				if (!part.accept(sink)) return false;
			}
			return true;
		};
	}

	default MutableComponent plainCopy() {
		return MutableComponent.create(this.getContents());
	}

	default MutableComponent copy() {
		return new MutableComponent(this.getContents(), new ArrayList<>(this.getSiblings()), this.getStyle());
	}

	static MutableComponent empty() {
		return MutableComponent.create(PlainTextContents.EMPTY);
	}

	static MutableComponent literal(String text) {
		return MutableComponent.create(PlainTextContents.create(text));
	}

	static MutableComponent translatable(String key) {
		return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
	}

	static MutableComponent translatable(String key, Object... args) {
		return MutableComponent.create(new TranslatableContents(key, null, args));
	}

	static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
		return MutableComponent.create(new TranslatableContents(key, fallback, args));
	}
}
