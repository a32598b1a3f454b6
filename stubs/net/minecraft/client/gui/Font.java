// Stand-in for Minecraft's Font: a fixed-width font (every character 6 px wide, lines 9 px high); drawing records the text in the frame.
package net.minecraft.client.gui;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
	private static final int CHAR_WIDTH = 6;
	public final int lineHeight = 9;

	public int width(String text) {
		return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
	}

	public int width(FormattedText text) {
		StringBuilder builder = new StringBuilder();
		text.visit((style, part) -> {
			builder.append(part);
			return Optional.empty();
		}, Style.EMPTY);
		return this.width(builder.toString());
	}

	public int width(FormattedCharSequence text) {
		int[] count = new int[1];
		text.accept((index, style, codePoint) -> {
			count[0]++;
			return true;
		});
		return count[0] * CHAR_WIDTH;
	}

	/** The longest start of the text that fits in the width. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		int chars = Math.max(0, maxWidth / CHAR_WIDTH);
		return text.length() <= chars ? text : text.substring(0, chars);
	}

	/** Wraps the text into lines no wider than maxWidth, breaking at spaces where it can and always at line breaks. */
	public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
		int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
		List<FormattedCharSequence> lines = new ObjectArrayList<>();
		StringBuilder line = new StringBuilder();
		List<Style> styles = new ObjectArrayList<>();
		text.visit((style, part) -> {
			for(int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				if(c == '\n') {
					lines.add(sequence(line.toString(), styles));
					line.setLength(0);
					styles.clear();
					continue;
				}
				line.append(c);
				styles.add(style);
				if(line.length() > perLine) {
					int cut = line.lastIndexOf(" ");
					int end = cut > 0 ? cut : perLine;
					lines.add(sequence(line.substring(0, end), styles.subList(0, end)));
					int next = cut > 0 ? cut + 1 : perLine;
					line.delete(0, next);
					styles.subList(0, next).clear();
				}
			}
			return Optional.empty();
		}, Style.EMPTY);
		lines.add(sequence(line.toString(), styles));
		return lines;
	}

	private static FormattedCharSequence sequence(String text, List<Style> styles) {
		List<Style> copy = new ObjectArrayList<>(styles);
		return sink -> {
			for(int i = 0; i < text.length(); i++)
				if(!sink.accept(i, copy.get(i), text.charAt(i)))
					return false;
			return true;
		};
	}

	/**
	 * Records the text instead of drawing it and ignores the colour, pose, buffer, mode and light.
	 * It returns x plus the text width, without the extra pixel that Minecraft's Font adds when
	 * dropShadow is set.
	 */
	public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
		GuiGraphics.record(text);
		return (int) x + this.width(text);
	}

	public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
		return this.drawInBatch(text.getString(), x, y, color, dropShadow, pose, buffer, mode, backgroundColor, packedLight);
	}

	public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
		return this.drawInBatch(plain(text), x, y, color, dropShadow, pose, buffer, mode, backgroundColor, packedLight);
	}

	static String plain(FormattedCharSequence text) {
		StringBuilder builder = new StringBuilder();
		text.accept((index, style, codePoint) -> {
			builder.appendCodePoint(codePoint);
			return true;
		});
		return builder.toString();
	}

	public enum DisplayMode {
		NORMAL, SEE_THROUGH, POLYGON_OFFSET
	}
}
