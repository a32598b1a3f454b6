// Stand-in for Minecraft's AbstractSliderButton: a widget holding a value from 0 to 1 set by clicking, dragging or the arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

public abstract class AbstractSliderButton extends AbstractWidget {
	private static final ResourceLocation SLIDER_SPRITE = ResourceLocation.withDefaultNamespace("widget/slider");
	private static final ResourceLocation SLIDER_HANDLE_SPRITE = ResourceLocation.withDefaultNamespace("widget/slider_handle");
	protected double value;

	public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.blitSprite(SLIDER_SPRITE, this.getX(), this.getY(), this.getWidth(), this.getHeight());
		graphics.blitSprite(SLIDER_HANDLE_SPRITE, this.getX() + (int) (this.value * (this.width - 8)), this.getY(), 8, this.getHeight());
		graphics.drawCenteredString(Minecraft.getInstance().font, this.getMessage(), this.getX() + this.getWidth() / 2, this.getY() + (this.getHeight() - 8) / 2, this.getFGColor());
	}

	@Override
	public void onClick(double mouseX, double mouseY) {
		this.setValueFromMouse(mouseX);
	}

	@Override
	protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
		this.setValueFromMouse(mouseX);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// The arrow keys change the value at once here. Minecraft's slider first needs Enter or
		// Space to let the arrows move it.
		if(keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
			float step = keyCode == GLFW.GLFW_KEY_LEFT ? -1.0F : 1.0F;
			this.setValue(this.value + step / (this.width - 8));
			return true;
		}
		return false;
	}

	private void setValueFromMouse(double mouseX) {
		this.setValue((mouseX - (this.getX() + 4)) / (this.width - 8));
	}

	private void setValue(double value) {
		double old = this.value;
		this.value = Mth.clamp(value, 0.0, 1.0);
		if(old != this.value)
			this.applyValue();
		this.updateMessage();
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();
}
