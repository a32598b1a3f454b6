/*
 * A GuiButton that also serves BasePregenScreen as a positionable IWidget and a tooltip source.
 * mouseClick hit-tests the button rectangle, calls func_146113_a, and routes through onClick to
 * onPress. onPress runs the optional handler and then tells the optional PregenButtonGroup to make
 * this button the active one. render draws a bordered texture and a scrolling shadowed label, and
 * subclasses override onPress or render to change behaviour.
 */
package velrifen.base.impl.gui.comp;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.text.ITextComponent;

import velrifen.base.api.Align;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.base.IWidget;

public class PregenButton extends GuiButton implements BasePregenScreen.ITooltipProvider, IWidget {
    
    /**
     * Evaluated with this button each time tooltips are gathered, so the text can follow the
     * current state; a function that returns null adds nothing.
     */
    protected Function<PregenButton, ITextComponent> tooltip;
    /**
     * Set by PregenButtonGroup.addButton and cleared by its clear method. While it is non-null, a
     * press marks this button active in that group.
     */
    protected PregenButtonGroup         group;
    Consumer<GuiButton>                 handler;
    /**
     * Field initializers run after the superclass constructor, so this hashes the label passed to
     * the constructor. setDisplayText does not update it, and it is handed to
     * drawScrollingShadowString alongside the text.
     */
    int                                 hash = field_146126_j.hashCode();
    
    public PregenButton(int x, int y, int width, int height, ITextComponent displayText, Consumer<GuiButton> handler) {
        super(0, x, y, width, height, displayText.func_150254_d());
        this.handler = handler;
    }
    
    
    public PregenButton setTooltip(ITextComponent tooltip) {
        // The cast selects the Function overload for a null argument, and a non-null text becomes
        // a constant function.
        return setTooltip(tooltip == null ? (Function<PregenButton, ITextComponent>) null : b -> tooltip);
    }
    
    protected void onPress(int b){
        if(handler != null) {
            handler.accept(this);
        }
        // The handler runs before the group updates, so during the handler the group still reports
        // the previous active index.
        if(group != null) {
            group.setActive(this);
        }
    }
    
    public <T extends PregenButton> PregenButton setTooltip(Function<T, ITextComponent> tooltip) {
        // This is an unchecked cast: the function is later applied to this button, so a T that
        // does not match the button's real type fails with ClassCastException at apply time.
        this.tooltip = (Function<PregenButton, ITextComponent>) tooltip;
        return this;
    }
    
    public void setDisplayText(ITextComponent message) {
        setDisplayText(message.func_150254_d());
    }
    
    public void setDisplayText(String message) {
        this.field_146126_j = message;
    }
    
    @Override
    public void render(Minecraft mc, int mouseX, int mouseY, float partialTicks){
        if(!this.field_146125_m) return;
        
        this.field_146123_n = func_146116_c(mc, mouseX, mouseY);
        // The value from func_146114_a selects a 20-pixel-high row of the texture, starting at v =
        // 46.
        int k = this.func_146114_a(this.field_146123_n);
    
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        BasePregenScreen.drawTextureWithBorder(
                this.field_146122_a,
                field_146128_h,
                field_146129_i,
                0,
                46 + k * 20,
                this.field_146120_f,
                this.field_146121_g,
                200,
                20,
                2,
                3,
                2,
                2,
                0
        );
        // The text colour depends on field_146124_l, which setActive writes, and the height is
        // reduced by 2 pixels for the label.
        BasePregenScreen.drawScrollingShadowString(
                mc.field_71466_p,
                field_146126_j,
                field_146128_h,
                field_146129_i,
                field_146120_f,
                field_146121_g - 2,
                Align.CENTER,
                field_146124_l ? 16777215 : 10526880,
                hash
        );
    }
    
    @Override
    public void provideTooltips(Consumer<ITextComponent> tooltips) {
        if(tooltip != null && isHovered()){
            ITextComponent result = tooltip.apply(this);
            if(result == null) return;
            tooltips.accept(result);
            // Clearing the hover flag keeps isHovered false until the next render recomputes it.
            field_146123_n = false;
        }
    }
    
    @Override
    public boolean mouseClick(double mouseX, double mouseY, int button) {
        // The button must be both active and visible. The right and bottom edges are exclusive;
        // for example, x = 10 with width 20 accepts mouseX from 10 up to just below 30.
        if(field_146124_l && field_146125_m && mouseX >= field_146128_h && mouseY >= field_146129_i && mouseX < field_146128_h + field_146120_f && mouseY < field_146129_i + field_146121_g) {
            func_146113_a(Minecraft.func_71410_x().func_147118_V());
            
            onClick(mouseX, mouseY, button);
            
            return true;
        }
        return false;
    }
    
    /**
     * The default ignores the coordinates and passes only the mouse button index on to onPress.
     */
    protected void onClick(double mouseX, double mouseY, int button){
        onPress(button);
    }
    
    @Override
    public void setX(int x) {
        this.field_146128_h = x;
    }
    
    @Override
    public void setY(int y) {
        this.field_146129_i = y;
    }
    
    @Override
    public int getX() {
        return field_146128_h;
    }
    
    @Override
    public int getY() {
        return field_146129_i;
    }
    
    @Override
    public int getWidgetWidth() {
        return field_146120_f;
    }
    
    @Override
    public int getWidgetHeight() {
        return field_146121_g;
    }
    
    @Override
    public boolean isHovered() {
        return field_146123_n;
    }
    
    @Override
    public void setVisible(boolean value) {
        this.field_146125_m = value;
    }
    
    @Override
    public void setActive(boolean value) {
        this.field_146124_l = value;
    }
}
