// Stand-in for Minecraft's EditBox: a one-line text field with a filter, a responder, a cursor and a hint.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private boolean bordered = true;
	private boolean isEditable = true;
	private int cursorPos;
	private int textColor = 0xE0E0E0;
	private Predicate<String> filter = Objects::nonNull;
	private Consumer<String> responder;
	private Component hint;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public EditBox(Font font, int width, int height, Component message) {
		this(font, 0, 0, width, height, message);
	}

	public void setResponder(Consumer<String> responder) {
		this.responder = responder;
	}

	public void setFilter(Predicate<String> filter) {
		this.filter = filter;
	}

	public void setValue(String text) {
		if(!this.filter.test(text))
			return;
		this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
		this.cursorPos = this.value.length();
		this.onValueChange(this.value);
	}

	public String getValue() {
		return this.value;
	}

	private void onValueChange(String text) {
		if(this.responder != null)
			this.responder.accept(text);
	}

	public void insertText(String text) {
		String result = this.value.substring(0, this.cursorPos) + text + this.value.substring(this.cursorPos);
		int room = this.maxLength - this.value.length();
		// Text that does not fit is dropped whole: pasting 5 characters with 3 places left changes
		// nothing. Minecraft's EditBox inserts as much as fits and also replaces the selection,
		// which is not tracked here.
		if(room < text.length())
			return;
		if(!this.filter.test(result))
			return;
		this.value = result;
		this.cursorPos += text.length();
		this.onValueChange(this.value);
	}

	public void deleteChars(int count) {
		int from = Math.min(this.cursorPos, this.cursorPos + count);
		int to = Math.max(this.cursorPos, this.cursorPos + count);
		from = Math.max(0, from);
		to = Math.min(this.value.length(), to);
		if(from == to)
			return;
		String result = this.value.substring(0, from) + this.value.substring(to);
		if(!this.filter.test(result))
			return;
		this.value = result;
		this.cursorPos = from;
		this.onValueChange(this.value);
	}

	public void setCursorPosition(int pos) {
		this.cursorPos = Math.max(0, Math.min(this.value.length(), pos));
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if(!this.canConsumeInput())
			return false;
		// Only these keys are handled. There is no selection, clipboard shortcut or Ctrl word
		// jump, as Minecraft's EditBox has.
		switch(keyCode) {
		case GLFW.GLFW_KEY_BACKSPACE:
			if(this.isEditable)
				this.deleteChars(-1);
			return true;
		case GLFW.GLFW_KEY_DELETE:
			if(this.isEditable)
				this.deleteChars(1);
			return true;
		case GLFW.GLFW_KEY_LEFT:
			this.setCursorPosition(this.cursorPos - 1);
			return true;
		case GLFW.GLFW_KEY_RIGHT:
			this.setCursorPosition(this.cursorPos + 1);
			return true;
		case GLFW.GLFW_KEY_HOME:
			this.setCursorPosition(0);
			return true;
		case GLFW.GLFW_KEY_END:
			this.setCursorPosition(this.value.length());
			return true;
		default:
			return false;
		}
	}

	public boolean canConsumeInput() {
		return this.isVisible() && this.isFocused() && this.isEditable;
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		// Accepts every character from space upward except DEL. Minecraft also refuses the section
		// sign.
		if(!this.canConsumeInput() || codePoint < ' ' || codePoint == 127)
			return false;
		this.insertText(Character.toString(codePoint));
		return true;
	}

	@Override
	public void onClick(double mouseX, double mouseY) {
		int offset = (int) mouseX - this.getX() - (this.bordered ? 4 : 0);
		this.setCursorPosition(this.font.plainSubstrByWidth(this.value, offset).length());
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if(this.bordered) {
			graphics.fill(this.getX() - 1, this.getY() - 1, this.getX() + this.width + 1, this.getY() + this.height + 1, this.isFocused() ? -1 : 0xFFA0A0A0);
			graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, 0xFF000000);
		}
		int textX = this.bordered ? this.getX() + 4 : this.getX();
		int textY = this.bordered ? this.getY() + (this.height - 8) / 2 : this.getY();
		// Shows only the start of the value that fits, with no scrolling, cursor or selection
		// drawn. Minecraft's EditBox scrolls to keep the cursor visible.
		String shown = this.font.plainSubstrByWidth(this.value, this.getInnerWidth());
		if(!shown.isEmpty())
			graphics.drawString(this.font, shown, textX, textY, this.isEditable ? this.textColor : 0x707070);
		else if(this.hint != null && !this.isFocused())
			graphics.drawString(this.font, this.hint, textX, textY, 0x707070);
	}

	public void setMaxLength(int length) {
		this.maxLength = length;
		if(this.value.length() > length) {
			this.value = this.value.substring(0, length);
			this.onValueChange(this.value);
		}
		this.setCursorPosition(this.cursorPos);
	}

	public void setBordered(boolean bordered) {
		this.bordered = bordered;
	}

	public void setEditable(boolean editable) {
		this.isEditable = editable;
	}

	public boolean isEditable() {
		return this.isEditable;
	}

	public int getInnerWidth() {
		return this.bordered ? this.width - 8 : this.width;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setHint(Component hint) {
		this.hint = hint;
	}
}
