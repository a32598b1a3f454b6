// Stand-in for Minecraft's TranslatableContents: a language key with format arguments, resolved through Language when the text is read.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
	public static final Object[] NO_ARGS = new Object[0];
	private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
	private final String key;
	@Nullable
	private final String fallback;
	private final Object[] args;

	public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
		this.key = key;
		this.fallback = fallback;
		this.args = args;
	}

	public String getKey() {
		return this.key;
	}

	@Nullable
	public String getFallback() {
		return this.fallback;
	}

	public Object[] getArgs() {
		return this.args;
	}

	/**
	 * "%s" takes the next argument, "%2$s" the second, "%%" is a percent sign. A format that names
	 * a missing argument is shown as it stands.
	 */
	@Override
	public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
		// The format is parsed again on every visit here. Minecraft decomposes it once and caches
		// the parts per language.
		String format = Language.getInstance().getOrDefault(this.key, this.fallback != null ? this.fallback : this.key);
		Matcher matcher = FORMAT_PATTERN.matcher(format);
		int next = 0;
		for (int pos = 0; matcher.find(pos); pos = matcher.end()) {
			String type = matcher.group(2);
			// A percent type with a position, such as "%1$%", is printed as "%" here. Minecraft
			// accepts only a bare "%%" and shows the whole format unchanged for anything else.
			if (!"%".equals(type) && !"s".equals(type)) return consumer.accept(style, format);
			if ("s".equals(type)) {
				int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
				if (index < 0 || index >= this.args.length) return consumer.accept(style, format);
			}
		}
		next = 0;
		int pos = 0;
		while (matcher.find(pos)) {
			Optional<T> result = pos < matcher.start() ? consumer.accept(style, format.substring(pos, matcher.start())) : Optional.empty();
			if (result.isPresent()) return result;
			if ("%".equals(matcher.group(2))) {
				result = consumer.accept(style, "%");
			} else {
				Object arg = this.args[matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++];
				result = arg instanceof Component component ? component.visit(consumer, style) : consumer.accept(style, String.valueOf(arg));
			}
			if (result.isPresent()) return result;
			pos = matcher.end();
		}
		return pos < format.length() ? consumer.accept(style, format.substring(pos)) : Optional.empty();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TranslatableContents contents && this.key.equals(contents.key) && Objects.equals(this.fallback, contents.fallback) && Arrays.equals(this.args, contents.args);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.key, this.fallback, Arrays.hashCode(this.args));
	}

	@Override
	public String toString() {
		return "translation{key='" + this.key + "', args=" + Arrays.toString(this.args) + "}";
	}
}
