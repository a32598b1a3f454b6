// Stand-in for Minecraft's ComponentSerialization: the stream codec of chat components (contents, style, siblings, recursively).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

public class ComponentSerialization {
	private static final int MAX_TEXT = 262144;

	/**
	 * Minecraft's stream codec sends components through their codec as NBT. This stub writes its
	 * own binary layout instead, so its bytes are not Minecraft's wire format.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

	private static void write(FriendlyByteBuf buffer, Component component) {
		if (component.getContents() instanceof TranslatableContents translatable) {
			buffer.writeByte(1);
			buffer.writeUtf(translatable.getKey());
			buffer.writeBoolean(translatable.getFallback() != null);
			if (translatable.getFallback() != null) buffer.writeUtf(translatable.getFallback());
			buffer.writeVarInt(translatable.getArgs().length);
			for (Object arg : translatable.getArgs()) {
				// Components stay components; any other argument travels as its text.
				buffer.writeBoolean(arg instanceof Component);
				if (arg instanceof Component argument) write(buffer, argument);
				else buffer.writeUtf(String.valueOf(arg), MAX_TEXT);
			}
		} else {
			buffer.writeByte(0);
			// Contents other than plain or translatable text go out as empty text here, while
			// Minecraft keeps them.
			buffer.writeUtf(component.getContents() instanceof PlainTextContents plain ? plain.text() : "", MAX_TEXT);
		}
		writeStyle(buffer, component.getStyle());
		buffer.writeVarInt(component.getSiblings().size());
		for (Component sibling : component.getSiblings()) write(buffer, sibling);
	}

	private static Component read(FriendlyByteBuf buffer) {
		ComponentContents contents;
		if (buffer.readByte() == 1) {
			String key = buffer.readUtf();
			String fallback = buffer.readBoolean() ? buffer.readUtf() : null;
			Object[] args = new Object[buffer.readVarInt()];
			for (int i = 0; i < args.length; i++) {
				args[i] = buffer.readBoolean() ? read(buffer) : buffer.readUtf(MAX_TEXT);
			}
			contents = new TranslatableContents(key, fallback, args);
		} else {
			contents = PlainTextContents.create(buffer.readUtf(MAX_TEXT));
		}
		Style style = readStyle(buffer);
		int count = buffer.readVarInt();
		List<Component> siblings = new ArrayList<>(count);
		for (int i = 0; i < count; i++) siblings.add(read(buffer));
		return new MutableComponent(contents, siblings, style);
	}

	private static void writeStyle(FriendlyByteBuf buffer, Style style) {
		buffer.writeBoolean(style.color != null);
		if (style.color != null) buffer.writeInt(style.color.getValue());
		writeFlag(buffer, style.bold);
		writeFlag(buffer, style.italic);
		writeFlag(buffer, style.underlined);
		writeFlag(buffer, style.strikethrough);
		writeFlag(buffer, style.obfuscated);
		buffer.writeBoolean(style.clickEvent != null);
		if (style.clickEvent != null) {
			buffer.writeEnum(style.clickEvent.getAction());
			buffer.writeUtf(style.clickEvent.getValue());
		}
		// Only show-text hover events travel. Any other hover action is dropped, unlike in
		// Minecraft.
		Component hover = style.hoverEvent != null ? style.hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT) : null;
		buffer.writeBoolean(hover != null);
		if (hover != null) write(buffer, hover);
	}

	private static Style readStyle(FriendlyByteBuf buffer) {
		TextColor color = buffer.readBoolean() ? TextColor.fromRgb(buffer.readInt()) : null;
		Boolean bold = readFlag(buffer);
		Boolean italic = readFlag(buffer);
		Boolean underlined = readFlag(buffer);
		Boolean strikethrough = readFlag(buffer);
		Boolean obfuscated = readFlag(buffer);
		ClickEvent click = buffer.readBoolean() ? new ClickEvent(buffer.readEnum(ClickEvent.Action.class), buffer.readUtf()) : null;
		HoverEvent hover = buffer.readBoolean() ? new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(buffer)) : null;
		Style style = new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, hover);
		return style.equals(Style.EMPTY) ? Style.EMPTY : style;
	}

	/**
	 * An unset flag is 0, false is 1 and true is 2.
	 */
	private static void writeFlag(FriendlyByteBuf buffer, Boolean flag) {
		buffer.writeByte(flag == null ? 0 : (flag ? 2 : 1));
	}

	private static Boolean readFlag(FriendlyByteBuf buffer) {
		byte flag = buffer.readByte();
		return flag == 0 ? null : flag == 2;
	}
}
