/*
 * A button with no text that draws its background sprite and a centered icon texture on top,
 * scaled to the button size. It supplies an optional tooltip to BasePregenScreen. The icon can be
 * replaced at any time through setTexture, which CycleIconButton uses to show its current value.
 */
package velrifen.base.impl.comp;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import velrifen.base.impl.BasePregenScreen;

public class PregenIconButton extends PregenBaseButton implements BasePregenScreen.ITooltipProvider {

	/**
	 * Evaluated on each provideTooltips call while hovered or focused; a null result adds nothing.
	 */
	protected Function<PregenIconButton, Component> tooltip;
	protected ResourceLocation texture;
	
	public PregenIconButton(int xPos, int yPos, int width, int height, ResourceLocation texture, Button.OnPress handler) {
		super(xPos, yPos, width, height, Component.empty(), handler);
		this.texture = texture;
	}
	
	public PregenIconButton setTexture(ResourceLocation texture) {
		this.texture = texture;
		return this;
	}
	
	public PregenIconButton setTooltip(Component tooltip) {
		return this.setTooltip(tooltip == null ? null : (PregenIconButton button) -> tooltip);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends PregenIconButton> PregenIconButton setTooltip(Function<T, Component> tooltip) {
		this.tooltip = (Function<PregenIconButton, Component>) tooltip;
		return this;
	}
	
	public void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
		gfx.blitSprite(this.getSprite(), this.getX(), this.getY(), this.getWidth(), this.getHeight());
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		RenderSystem.setShaderTexture(0, texture);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, this.alpha);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        
        // The icon covers 14/20 of each button dimension and is centered. For a 20-wide button,
        // pScale is 1 and xSize 14, so the icon starts 3 pixels in. For a 40-wide button, pScale
        // is 0.5 and xSize 28, so it starts 20 - 14 = 6 pixels in.
        float pScale = 20 / (float) this.width;
        float tScale = 20 / (float) this.height;
        float xSize = 14 / pScale;
        float ySize = 14 / tScale;
        BasePregenScreen.drawTextureRegion(gfx.pose(), this.getX() + (width >> 1) - (7 / pScale), this.getY() + (height >> 1) - (7 / tScale), 0, 0, xSize, ySize, 16, 16, 16, 16);
        
	}
	
	/**
	 * Looks at hover or keyboard focus, while PregenButton looks only at hover.
	 */
	protected ResourceLocation getSprite() {
		return SPRITES.get(active, this.isHoveredOrFocused());
	}
	
	@Override
	public void provideTooltips(Consumer<Component> tooltips) {
		// Unlike PregenButton, this also gives the tooltip while the button has keyboard focus.
		if(tooltip != null && this.isHoveredOrFocused()) {
			Component result = tooltip.apply(this);
			if(result == null)
				return;
			tooltips.accept(result);
			isHovered = false;
		}
	}
	
}
