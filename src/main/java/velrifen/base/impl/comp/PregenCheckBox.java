/*
 * A checkbox widget whose checked flag, label, label alignment and change listener live in a
 * CheckboxState linked back to the box. A press toggles the state, which then notifies the
 * listener with the box, while setChecked changes the flag without notifying. Rendering draws the
 * box sprite, the check texture when checked, and the label only when the state's showLabel flag
 * is set.
 */
package velrifen.base.impl.comp;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;

public class PregenCheckBox extends PregenButton {
	/**
	 * Bound directly as a shader texture, so it is a full texture path, while the two below are
	 * sprite ids resolved by blitSprite.
	 */
	private static final ResourceLocation SELECTED_SPRITE = ResourceLocation.parse("chunkpregen:textures/gui/sprites/widget/checkbox_selected.png");
	private static final ResourceLocation HIGHLIGHTED_SPRITE = ResourceLocation.parse("chunkpregen:widget/checkbox_highlighted");
	private static final ResourceLocation SPRITE = ResourceLocation.parse("chunkpregen:widget/checkbox");
	CheckboxState state;
	
	public PregenCheckBox(int x, int y, int width, int height, Component text, boolean isChecked, Button.OnPress handler) {
		// Adapts a Button.OnPress handler as the state's listener; showLabel is false, so text
		// becomes the message but is not drawn.
		this(x, y, width, height, new CheckboxState(false, isChecked, text, handler::onPress));
	}
	
	/**
	 * The message is taken from the state's label; setOwner lets toggle pass this box to the
	 * listener and lets setLabel update the message.
	 */
	public PregenCheckBox(int x, int y, int width, int height, CheckboxState state) {
		super(x, y, width, height, state.getLabel(), null);
		this.state = state;
		this.state.setOwner(this);
	}	
	
	@Override
	public void onPress() {
		state.toggle();
	}

	public boolean isChecked() {
		return state.isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.state.setChecked(isChecked);
	}
	
	@Override
	public void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {
		// The base sprite switches to the highlighted one while hovered.
		gfx.blitSprite(this.getTexture(), this.getX(), this.getY(), this.width, this.height);
		if (this.isChecked()) {
			// The check is drawn with alpha blending at this widget's alpha, starting one pixel
			// inside the box's top-left corner.
			RenderSystem.setShaderTexture(0, SELECTED_SPRITE);
			RenderSystem.enableDepthTest();
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, this.alpha);
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			BasePregenScreen.drawTextureRegion(gfx.pose(), this.getX() + 1, this.getY() + 1, 1, 1, this.width - 2, this.height - 2, 18, 18, 20, 20);
		}
		
		if(state.showLabel) {
			Font font = Minecraft.getInstance().font;
			float width = font.width(this.getMessage());
			// For END alignment the label's own width (and below, its line height) is added to the
			// start that alignStart returns; other alignments use that start unchanged.
			float xPos = state.horizontal.alignStart(this.getX(), this.getWidth() + 2, width) + (state.horizontal == Align.END ? width : 0);
			float yPos = state.vertical.alignStart(this.getY(), this.height + 2, font.lineHeight) + (state.vertical == Align.END ? font.lineHeight : 0);
			
			// The alpha byte is ceil(alpha * 255) shifted into the top byte, e.g. alpha 0.5 gives
			// 128; the shift binds tighter than |, so it is applied before the OR.
			gfx.drawString(font, this.getMessage(), (int) xPos, (int) yPos, 14737632 | Mth.ceil(this.alpha * 255.0F) << 24);
		}
	}
	
	private ResourceLocation getTexture() {
		return this.isHovered() ? HIGHLIGHTED_SPRITE : SPRITE;
	}
	
	/**
	 * Can be built before the checkbox and handed to its constructor; by default the label is
	 * hidden and empty, centered vertically and END-aligned horizontally.
	 */
	public static class CheckboxState {
		boolean showLabel;
		boolean isChecked;
		Component label = TextUtil.empty();
		PregenCheckBox owner;
		Consumer<PregenCheckBox> listener;
		
		Align vertical = Align.CENTER;
		Align horizontal = Align.END;

		public CheckboxState() {
		}
		
		public CheckboxState(boolean isChecked) {
			this.isChecked = isChecked;
		}
		
		public CheckboxState(boolean showLabel, boolean isChecked) {
			this.showLabel = showLabel;
			this.isChecked = isChecked;
		}
		
		public CheckboxState(boolean showLabel, boolean isChecked, Component label) {
			this.showLabel = showLabel;
			this.isChecked = isChecked;
			this.label = label;
		}
		
		public CheckboxState(boolean showLabel, boolean isChecked, Component label, Consumer<PregenCheckBox> listener) {
			this.showLabel = showLabel;
			this.isChecked = isChecked;
			this.label = label;
			this.listener = listener;
		}
		
		public CheckboxState withLabel(boolean value) {
			this.showLabel = value;
			return this;
		}
		
		public CheckboxState setChecked(boolean checked) {
			isChecked = checked;
			return this;
		}
		
		public CheckboxState withListener(Consumer<PregenCheckBox> listener) {
			this.listener = listener;
			return this;
		}
		
		public CheckboxState withStateListener(Consumer<Boolean> listener) {
			// Wraps a Boolean listener so it receives the checked flag after the toggle; it
			// replaces any listener set before.
			this.listener = box -> listener.accept(box.isChecked());
			return this;
		}
		
		public CheckboxState vAlign(Align align) {
			vertical = align;
			return this;
		}
		
		public CheckboxState hAlign(Align align) {
			horizontal = align;
			return this;
		}
		
		/**
		 * Also updates the owner's message once the state is attached.
		 */
		public CheckboxState setLabel(Component label) {
			this.label = label;
			if(owner != null)
				owner.setMessage(label);
			return this;
		}
		
		/**
		 * Package-private; the PregenCheckBox constructor sets it.
		 */
		void setOwner(PregenCheckBox owner) {
			this.owner = owner;
		}
		
		public PregenCheckBox getOwner() {
			return owner;
		}
		
		public Component getLabel() {
			return label;
		}
		
		public boolean isChecked() {
			return isChecked;
		}
		
		public boolean showLabel() {
			return showLabel;
		}
		
		/**
		 * Flips the flag before notifying, so the listener sees the new value; no listener runs
		 * until an owner is attached.
		 */
		public void toggle() {
			isChecked = !isChecked;
			if(listener != null && owner != null)
				listener.accept(owner);
		}
		
	}
}
