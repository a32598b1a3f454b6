// Stand-in for Minecraft's MutableComponent: the component that the builders return (append siblings, change the style).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
	private final ComponentContents contents;
	private final List<Component> siblings;
	private Style style;

	public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
		this.contents = contents;
		this.siblings = siblings;
		this.style = style;
	}

	public static MutableComponent create(ComponentContents contents) {
		return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
	}

	@Override
	public ComponentContents getContents() {
		return this.contents;
	}

	@Override
	public List<Component> getSiblings() {
		return this.siblings;
	}

	@Override
	public Style getStyle() {
		return this.style;
	}

	public MutableComponent setStyle(Style style) {
		this.style = style;
		return this;
	}

	public MutableComponent append(String text) {
		return this.append(Component.literal(text));
	}

	public MutableComponent append(Component sibling) {
		this.siblings.add(sibling);
		return this;
	}

	public MutableComponent withStyle(UnaryOperator<Style> modifier) {
		return this.setStyle(modifier.apply(this.style));
	}

	public MutableComponent withStyle(Style style) {
		return this.setStyle(style.applyTo(this.style));
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		return this.setStyle(this.style.applyFormats(formats));
	}

	public MutableComponent withStyle(ChatFormatting format) {
		return this.setStyle(this.style.applyFormat(format));
	}

	public MutableComponent withColor(int color) {
		return this.setStyle(this.style.withColor(color));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MutableComponent component && this.contents.equals(component.contents) && this.style.equals(component.style) && this.siblings.equals(component.siblings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.contents, this.style, this.siblings);
	}

	@Override
	public String toString() {
		// Returns the resolved text. Minecraft's toString instead describes the contents, style
		// and siblings.
		return this.getString();
	}
}
