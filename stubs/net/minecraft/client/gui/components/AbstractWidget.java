// Stand-in for Minecraft's AbstractWidget: a positioned, clickable, drawable box with a message.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractWidget implements Renderable, GuiEventListener, LayoutElement, NarratableEntry {
	protected int width;
	protected int height;
	private int x;
	private int y;
	private Component message;
	protected boolean isHovered;
	public boolean active = true;
	public boolean visible = true;
	protected float alpha = 1.0F;
	private boolean focused;
	private Tooltip tooltip;

	public AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if(!this.visible)
			return;
		// The hover test ignores the scissor area. No tooltip is shown, because setTooltip only
		// stores it, while Minecraft's widget shows its tooltip when hovered or focused.
		this.isHovered = mouseX >= this.getX() && mouseY >= this.getY() && mouseX < this.getX() + this.width && mouseY < this.getY() + this.height;
		this.renderWidget(graphics, mouseX, mouseY, partialTick);
	}

	protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

	public void onClick(double mouseX, double mouseY) {}

	public void onRelease(double mouseX, double mouseY) {}

	protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if(this.active && this.visible && this.isValidClickButton(button) && this.clicked(mouseX, mouseY)) {
			// Calls onClick without the button click sound that Minecraft's widget plays first.
			this.onClick(mouseX, mouseY);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if(this.isValidClickButton(button)) {
			this.onRelease(mouseX, mouseY);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if(this.isValidClickButton(button)) {
			this.onDrag(mouseX, mouseY, dragX, dragY);
			return true;
		}
		return false;
	}

	protected boolean isValidClickButton(int button) {
		return button == 0;
	}

	protected boolean clicked(double mouseX, double mouseY) {
		return this.active && this.visible && this.isMouseOver(mouseX, mouseY);
	}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return this.active && this.visible && mouseX >= this.getX() && mouseY >= this.getY() && mouseX < this.getX() + this.width && mouseY < this.getY() + this.height;
	}

	public boolean isHovered() {
		return this.isHovered;
	}

	public boolean isHoveredOrFocused() {
		return this.isHovered() || this.isFocused();
	}

	public boolean isActive() {
		return this.visible && this.active;
	}

	@Override
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	@Override
	public boolean isFocused() {
		return this.focused;
	}

	public void setMessage(Component message) {
		this.message = message;
	}

	public Component getMessage() {
		return this.message;
	}

	public void setTooltip(Tooltip tooltip) {
		this.tooltip = tooltip;
	}

	/** NeoForge's text colour: white when active, grey when not, with the widget's alpha. */
	public int getFGColor() {
		return (this.active ? 0xFFFFFF : 0xA0A0A0) | Mth.ceil(this.alpha * 255.0F) << 24;
	}

	@Override
	public int getX() {
		return this.x;
	}

	@Override
	public int getY() {
		return this.y;
	}

	@Override
	public void setX(int x) {
		this.x = x;
	}

	@Override
	public void setY(int y) {
		this.y = y;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getRight() {
		return this.x + this.width;
	}

	public int getBottom() {
		return this.y + this.height;
	}
}
