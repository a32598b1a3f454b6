/*
 * A checkbox button whose look is an icon: it draws a checkbox sprite, highlighted while hovered,
 * then draws the selected or unselected icon inset inside it. Its checked flag, the two icons, the
 * icon bounds and a change listener live in a separate IconCheckboxState, which the widget links
 * to itself on construction. Pressing toggles that state, which then passes the owning checkbox to
 * the listener.
 */
package velrifen.base.impl.comp;

import carbonconfiglib.gui.base.helpers.GuiUtils;
import carbonconfiglib.gui.base.helpers.Icon;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;

import velrifen.base.api.TextUtil;

public class PregenIconCheckBox extends PregenButton {

	private static final ResourceLocation HIGHLIGHTED_SPRITE = ResourceLocation.parse("chunkpregen:widget/checkbox_highlighted");
	private static final ResourceLocation SPRITE = ResourceLocation.parse("chunkpregen:widget/checkbox");

	IconCheckboxState state;

	public PregenIconCheckBox(int xPos, int yPos, int width, int height, boolean checked, Icon selected, Icon unselected, Button.OnPress handler) {
		// The press handler becomes the state's listener, so it gets this checkbox after each
		// toggle.
		this(xPos, yPos, width, height, new IconCheckboxState(checked, selected, unselected, handler::onPress));
	}
	
	public PregenIconCheckBox(int xPos, int yPos, int width, int height, IconCheckboxState state) {
		super(xPos, yPos, width, height, TextUtil.empty(), null);
		this.state = state;
		// Without an owner, toggle and notifyListener skip the listener and isHovered reports
		// false.
		this.state.setOwner(this);
	}

    public boolean isChecked() {
        return state.isChecked();
    }

    public void setChecked(boolean value) {
        // Unlike a press, this sets the flag without notifying the listener.
        state.setChecked(value);
    }

    @Override
    public void onPress() {
        state.toggle();
    }
	
	@Override
	public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.blitSprite(getSprite(), getX(), getY(), getWidth(), getHeight());
		RenderSystem.enableDepthTest();
		// Tints the icon with the widget's alpha so it fades with the widget.
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
		RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        
        // The icon is inset 2 pixels on each side, so a 20 by 20 box gives a 16 by 16 area; the
        // icon bounds come from the state, 16 by 16 unless withBounds changed them.
        GuiUtils.drawTextureRegion(graphics, getX() + 2, getY() + 2, width - 4, height - 4, state.getIcon(), state.iconWidth, state.iconHeight);
	}
	
	@Override
	protected ResourceLocation getSprite() {
		return isHovered() ? HIGHLIGHTED_SPRITE : SPRITE;
	}

	public static class IconCheckboxState {
		
		boolean isChecked;
		Icon selected;
		Icon unselected;
		PregenIconCheckBox owner;
		Consumer<PregenIconCheckBox> listener;
		int iconWidth = 16, iconHeight = 16;
		
		/**
		 * Starts unchecked with no listener.
		 */
		public IconCheckboxState(Icon.IconPair pair) {
			this.selected = pair.active();
			this.unselected = pair.inactive();
		}
		
		public IconCheckboxState(boolean isChecked, Icon.IconPair pair) {
			this.isChecked = isChecked;
			this.selected = pair.active();
			this.unselected = pair.inactive();
		}
		
		public IconCheckboxState(boolean isChecked, Icon.IconPair pair, Consumer<PregenIconCheckBox> listener) {
			this.isChecked = isChecked;
			this.selected = pair.active();
			this.unselected = pair.inactive();
			this.listener = listener;
		}
		
		public IconCheckboxState(boolean isChecked, Icon selected, Icon unselected, Consumer<PregenIconCheckBox> listener) {
			this.isChecked = isChecked;
			this.selected = selected;
			this.unselected = unselected;
			this.listener = listener;
		}
		
		public IconCheckboxState setChecked(boolean checked) {
			this.isChecked = checked;
			return this;
		}
		
		public void notifyListener() {
			// Both a listener and an owner are needed, since the listener is handed the owner.
			if (listener != null && owner != null)
				listener.accept(owner);
		}
		
		public IconCheckboxState withListener(Consumer<PregenIconCheckBox> listener) {
			this.listener = listener;
			return this;
		}
		
		/**
		 * Replaces any earlier listener, because the state keeps only one; the wrapper reads the
		 * flag after the change.
		 */
		public IconCheckboxState withStateListener(Consumer<Boolean> listener) {
			this.listener = T -> listener.accept(T.isChecked());
			return this;
		}
		
		public IconCheckboxState withBounds(int width, int height) {
			this.iconWidth = width;
			this.iconHeight = height;
			return this;
		}
		
		void setOwner(PregenIconCheckBox owner) {
			this.owner = owner;
		}
		
		public PregenIconCheckBox getOwner() {
			return owner;
		}
		
		public boolean isHovered(int mouseX, int mouseY) {
			return owner != null && owner.isMouseOver(mouseX, mouseY);
		}

		public boolean isChecked() {
			return this.isChecked;
		}
		
		public Icon getIcon() {
			return this.isChecked ? this.selected : this.unselected;
		}
		
		public void toggle() {
			// The flag flips before notifying, so the listener sees the new value.
			this.isChecked = !this.isChecked;
			if (listener != null && owner != null)
				listener.accept(owner);
		}
		
	}
	
}
