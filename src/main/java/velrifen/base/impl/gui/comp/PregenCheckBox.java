/*
 * A button that flips a boolean kept in a CheckboxState and draws a checkbox image, with an
 * optional label beside it. A press toggles the state, which then notifies its listener with the
 * owning checkbox. PregenButton's handler and group logic are bypassed. The state also holds the
 * label and its alignment, and once attached as owner it pushes label changes into the button's
 * text.
 */
package velrifen.base.impl.gui.comp;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;

public class PregenCheckBox extends PregenButton {

    private static final ResourceLocation TEXTURE = new ResourceLocation("chunkpregenerator", "textures/gui/checkbox.png");
    
    CheckboxState state;
    
    public PregenCheckBox(int x, int y, int width, int height, ITextComponent text, boolean isChecked, Consumer<PregenCheckBox> handler) {
        // This constructor always starts with the label hidden, with showLabel false, though the
        // text is still stored as the button text.
        this(x, y, width, height, new CheckboxState(false, isChecked, text, handler));
    }
    
    public PregenCheckBox(int x, int y, int width, int height, CheckboxState state) {
        // The button text starts as the state's label, which defaults to TextUtil.empty() when
        // none was given.
        super(x, y, width, height, state.getLabel(), null);
        this.state = state;
        this.state.setOwner(this);
    }
    
    @Override
    public void onPress(int b) {
        // Replaces PregenButton.onPress entirely, so no handler or group is involved.
        state.toggle();
    }
    
    public boolean isChecked() {
        return state.isChecked;
    }
    
    public void setChecked(boolean isChecked) {
        // Unlike a press, this does not call the listener.
        this.state.setChecked(isChecked);
    }
    
    @Override
    public void render(Minecraft mc, int mouseX, int mouseY, float partialTicks){
        if(!this.field_146125_m) return;
        this.field_146123_n = func_146116_c(mc, mouseX, mouseY);
    
        mc.func_110434_K().func_110577_a(TEXTURE);
        GlStateManager.func_179126_j();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // The third and fourth arguments are each 0 or 20, chosen by hover and by the checked
        // flag, which picks one of four cells of the 64 by 64 texture.
        BasePregenScreen.drawTextureRegion(
                field_146128_h,
                field_146129_i,
                this.field_146123_n ? 20 : 0,
                state.isChecked ? 20 : 0,
                field_146120_f, field_146121_g,
                20, 20,
                64, 64
        );
        if(state.showLabel) {
            FontRenderer font = mc.field_71466_p;
            // Both axes align the label against the box extent plus 2 pixels, using the state's
            // horizontal setting (END by default) and vertical setting (CENTER by default).
            float xPos = state.horizontal.align(
                    field_146128_h,
                    field_146120_f + 2,
                    font.func_78256_a(field_146126_j)
            );
            float yPos = state.vertical.align(
                    field_146129_i,
                    field_146121_g + 2,
                    font.field_78288_b
            );
            // The drawn text is field_146126_j rather than state.label; setLabel keeps the two in
            // step once an owner is attached.
            func_73731_b(font, field_146126_j, (int) xPos, (int) yPos, 0xffE0E0E0);
        }
    }

    public static class CheckboxState {
        boolean showLabel;
        boolean isChecked;
        /**
         * Defaults to an empty component, so getLabel returns null only if a constructor was given
         * null.
         */
        ITextComponent label = TextUtil.empty();
        /**
         * Set by the PregenCheckBox constructor, and until then toggle changes the flag without
         * notifying anyone.
         */
        PregenCheckBox owner;
        Consumer<PregenCheckBox> listener;
        Align vertical = Align.CENTER, horizontal = Align.END;

        public CheckboxState() { }

        public CheckboxState(boolean isChecked) {
            this.isChecked = isChecked;
        }

        public CheckboxState(boolean showLabel, boolean isChecked) {
            this.showLabel = showLabel;
            this.isChecked = isChecked;
        }

        public CheckboxState(boolean showLabel, boolean isChecked, ITextComponent label) {
            this.showLabel = showLabel;
            this.isChecked = isChecked;
            this.label = label;
        }

        public CheckboxState(boolean showLabel, boolean isChecked, ITextComponent label, Consumer<PregenCheckBox> listener) {
            this.showLabel = showLabel;
            this.isChecked = isChecked;
            this.label = label;
            this.listener = listener;
        }

        public CheckboxState withLabel(boolean value) {
            this.showLabel = value;
            return this;
        }

        /**
         * Sets the flag without calling the listener and without needing an owner.
         */
        public CheckboxState setChecked(boolean checked) {
            this.isChecked = checked;
            return this;
        }

        public CheckboxState withListener(Consumer<PregenCheckBox> listener) {
            this.listener = listener;
            return this;
        }

        public CheckboxState withStateListener(Consumer<Boolean> listener) {
            // The wrapper reads the checkbox after the toggle, so the boolean listener receives
            // the new value.
            this.listener = checkbox -> listener.accept(checkbox.isChecked());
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
         * When an owner is attached, this also rewrites its button text, which is what render
         * draws.
         */
        public CheckboxState setLabel(ITextComponent label) {
            this.label = label;
            if(owner != null) {
                owner.setDisplayText(label);
            }
            return this;
        }

        /**
         * Package-private; the PregenCheckBox constructor calls it with itself.
         */
        void setOwner(PregenCheckBox owner) {
            this.owner = owner;
        }

        public PregenCheckBox getOwner() {
            return owner;
        }

        public ITextComponent getLabel() {
            return label;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public boolean showLabel() {
            return showLabel;
        }

        /**
         * The flag flips first and listeners are notified afterwards, so they see the new state.
         * Nothing is notified unless both a listener and an owner are present.
         */
        public void toggle() {
            isChecked = !isChecked;
            if(listener != null && owner != null) {
                listener.accept(this.owner);
            }
        }
    }
}
