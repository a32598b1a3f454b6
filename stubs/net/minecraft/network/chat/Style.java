// Stand-in for Minecraft's Style: colour, format flags and click/hover events of chat text; unset values are inherited from the parent.
package net.minecraft.network.chat;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

public class Style {
	public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);
	/**
	 * This stub keeps no insertion or font, unlike Minecraft's Style, so equality, applyTo and the
	 * stream codec never see them.
	 */
	@Nullable
	final TextColor color;
	@Nullable
	final Boolean bold;
	@Nullable
	final Boolean italic;
	@Nullable
	final Boolean underlined;
	@Nullable
	final Boolean strikethrough;
	@Nullable
	final Boolean obfuscated;
	@Nullable
	final ClickEvent clickEvent;
	@Nullable
	final HoverEvent hoverEvent;

	Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
		this.clickEvent = clickEvent;
		this.hoverEvent = hoverEvent;
	}

	@Nullable
	public TextColor getColor() {
		return this.color;
	}

	@Nullable
	public ClickEvent getClickEvent() {
		return this.clickEvent;
	}

	@Nullable
	public HoverEvent getHoverEvent() {
		return this.hoverEvent;
	}

	public boolean isEmpty() {
		// Compares by value here, so any style whose fields are all null counts as empty.
		// Minecraft tests identity with EMPTY.
		return this.equals(EMPTY);
	}

	public Style withColor(@Nullable TextColor color) {
		return new Style(color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent);
	}

	public Style withColor(@Nullable ChatFormatting format) {
		return this.withColor(format != null ? TextColor.fromLegacyFormat(format) : null);
	}

	public Style withColor(int rgb) {
		return this.withColor(TextColor.fromRgb(rgb));
	}

	public Style withBold(@Nullable Boolean bold) {
		return new Style(this.color, bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent);
	}

	public Style withItalic(@Nullable Boolean italic) {
		return new Style(this.color, this.bold, italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent);
	}

	public Style withUnderlined(@Nullable Boolean underlined) {
		return new Style(this.color, this.bold, this.italic, underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent);
	}

	public Style withClickEvent(@Nullable ClickEvent clickEvent) {
		return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, clickEvent, this.hoverEvent);
	}

	public Style withHoverEvent(@Nullable HoverEvent hoverEvent) {
		return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, hoverEvent);
	}

	/**
	 * RESET clears everything; a colour replaces the colour; a format sets its flag.
	 */
	public Style applyFormat(ChatFormatting format) {
		return switch (format) {
			case RESET -> EMPTY;
			case BOLD -> this.withBold(true);
			case ITALIC -> this.withItalic(true);
			case UNDERLINE -> this.withUnderlined(true);
			case STRIKETHROUGH -> new Style(this.color, this.bold, this.italic, this.underlined, true, this.obfuscated, this.clickEvent, this.hoverEvent);
			case OBFUSCATED -> new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, true, this.clickEvent, this.hoverEvent);
			default -> this.withColor(format);
		};
	}

	public Style applyFormats(ChatFormatting... formats) {
		Style style = this;
		for (ChatFormatting format : formats) style = style.applyFormat(format);
		return style;
	}

	/**
	 * The values set here win; the unset ones come from the parent.
	 */
	public Style applyTo(Style parent) {
		if (this == EMPTY) return parent;
		if (parent == EMPTY) return this;
		return new Style(this.color != null ? this.color : parent.color, this.bold != null ? this.bold : parent.bold, this.italic != null ? this.italic : parent.italic, this.underlined != null ? this.underlined : parent.underlined, this.strikethrough != null ? this.strikethrough : parent.strikethrough, this.obfuscated != null ? this.obfuscated : parent.obfuscated, this.clickEvent != null ? this.clickEvent : parent.clickEvent, this.hoverEvent != null ? this.hoverEvent : parent.hoverEvent);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Style style && Objects.equals(this.color, style.color) && Objects.equals(this.bold, style.bold) && Objects.equals(this.italic, style.italic) && Objects.equals(this.underlined, style.underlined) && Objects.equals(this.strikethrough, style.strikethrough) && Objects.equals(this.obfuscated, style.obfuscated) && Objects.equals(this.clickEvent, style.clickEvent) && Objects.equals(this.hoverEvent, style.hoverEvent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent);
	}
}
