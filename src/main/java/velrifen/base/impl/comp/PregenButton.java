/*
 * A text button that can draw or skip its sprite background, align its label and supply a tooltip
 * through BasePregenScreen.ITooltipProvider. The tooltip is a function of the button, evaluated
 * each time tooltips are collected, so it can follow the button's current state.
 */
package velrifen.base.impl.comp;

import carbonconfiglib.gui.base.helpers.Align;
import carbonconfiglib.gui.base.helpers.GuiUtils;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import velrifen.base.impl.BasePregenScreen;

public class PregenButton extends PregenBaseButton implements BasePregenScreen.ITooltipProvider {

	/**
	 * Evaluated on each provideTooltips call while hovered; a null result adds nothing.
	 */
	protected Function<PregenButton, Component> tooltip;
	
	int hash;
	Align textAlign = Align.CENTER;
	boolean renderBackground = true;
	
	public PregenButton(int xPos, int yPos, int width, int height, Component displayString, Button.OnPress handler) {
		super(xPos, yPos, width, height, displayString, handler);
		hash = displayString.getString().hashCode();
	}
	
	public PregenButton setTooltip(Component tooltip) {
		// Wraps a fixed Component as a constant function; null removes the tooltip.
		return this.setTooltip(tooltip == null ? null : (PregenButton button) -> tooltip);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends PregenButton> PregenButton setTooltip(Function<T, Component> tooltip) {
		this.tooltip = (Function<PregenButton, Component>) tooltip;
		return this;
	}
	
	public PregenButton setBackground(boolean value) {
		renderBackground = value;
		return this;
	}
	
	public PregenButton setTextAlign(Align align) {
		this.textAlign = align;
		return this;
	}
	
	protected ResourceLocation getSprite() {
		return SPRITES.get(active, this.isHovered());
	}
	
	public void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
		if(renderBackground) {
			gfx.blitSprite(getSprite(), this.getX(), this.getY(), this.getWidth(), this.getHeight());
		}
		
		Minecraft minecraft = Minecraft.getInstance();
		
		// The label is drawn within the button inset by one pixel on each side, using textAlign
		// and the foreground color.
		GuiUtils.drawScrollingText(gfx, minecraft.font, getMessage(), getX() + 1, getY() + 1, width - 2, height - 2, this.textAlign, this.getFGColor(), 0);
		
		// Without a background, hover is shown by filling a band behind the text. It starts where
		// textAlign puts the text within the button less two pixels per side, reaches one pixel
		// past the text on each side and spans the button's height. The local width is the text
		// width and shadows the field, hence this.width.
		if(!renderBackground && isHovered) {
			int width = minecraft.font.width(getMessage());
			float pos = this.textAlign.alignStart(this.getX() + 2, this.width - 4, width);
			BasePregenScreen.drawColorRegion(gfx.pose(), pos - 1, this.getY(), pos + width + 1, this.getY() + this.height, 0x33FFFFFF);
		}
	}
	
	@Override
	public void provideTooltips(Consumer<Component> tooltips) {
		if(tooltip != null && this.isHovered()) {
			Component result = tooltip.apply(this);
			if(result == null)
				return;
			tooltips.accept(result);
			// Clearing isHovered after contributing means a repeated call adds nothing until hover
			// is computed again.
			isHovered = false;
		}
	}

}
