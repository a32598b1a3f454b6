package velrifen.base.impl.gui.comp;

import com.google.common.base.Predicate;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiPageButtonList;
import net.minecraft.client.gui.GuiTextField;

import velrifen.base.impl.gui.base.IWidget;

/**
 * Text field widget whose contents mirror a TextState; edits made in the field are pushed into the
 * state, and state changes are pushed back into the field.
 */
public class PregenText extends GuiTextField implements GuiPageButtonList.GuiResponder, IWidget
{
    TextState state;

    boolean hovered;
    boolean bordered = true;

    int innerDiff = 8;

    public PregenText(FontRenderer fontrendererObj, int x, int y, int par5Width, int par6Height)
    {
        this(fontrendererObj, x, y, par5Width, par6Height, new TextState());
    }

    /**
     * The state is applied to the field first and only then given this field as owner, so setting
     * the initial text does not loop back through the state.
     */
    public PregenText(FontRenderer fontrendererObj, int x, int y, int par5Width, int par6Height, TextState state)
    {
        super(0, fontrendererObj, x, y, par5Width, par6Height);
        this.state = state;

        this.func_146180_a(state.getValue());
        this.func_175205_a(state.getFilter());
        this.func_175207_a(this);

        state.setOwner(this);
    }

    @Override
    public int func_146200_o()
    {
        // With a border drawn, the usable text width is reduced by innerDiff, e.g. a 100 wide
        // field leaves 92 for text.
        return bordered ? this.field_146218_h - innerDiff : this.field_146218_h;
    }

    @Override
    public void func_146185_a(boolean enableBackgroundDrawing)
    {
        super.func_146185_a(enableBackgroundDrawing);
        // Mirrors the flag so the width reported above follows the current border setting.
        this.bordered = enableBackgroundDrawing;
    }

    @Override
    public void render(Minecraft mc, int mouseX, int mouseY, float partialTicks)
    {
        // Hover is true only while visible and the mouse is inside the box; the right and bottom
        // edges are exclusive.
        this.hovered = this.func_146176_q() && mouseX >= this.field_146209_f && mouseY >= this.field_146210_g && mouseX < this.field_146209_f + this.field_146218_h && mouseY < this.field_146210_g + this.field_146219_i;
        this.func_146194_f();
    }

    public void tick()
    {
        if (this.func_146206_l())
            this.func_146178_a();
    }

    @Override
    public boolean mouseClick(double mouseX, double mouseY, int button)
    {
        return this.func_146192_a((int) mouseX, (int) mouseY, button);
    }

    @Override
    public boolean charTyped(char ch, int keyCode)
    {
        return this.func_146201_a(ch, keyCode);
    }

    @Override
    public void func_175321_a(int id, boolean value)
    {

    }

    @Override
    public void func_175320_a(int id, float value)
    {

    }

    @Override
    public void func_175319_a(int id, String value)
    {
        // Typed text reaches the state here, which stores it without refiltering and fires the
        // callback.
        state.updateValue(value);
    }

    @Override
    public void setX(int x)
    {
        this.field_146209_f = x;
    }

    @Override
    public void setY(int x)
    {
        this.field_146210_g = x;
    }

    @Override
    public int getX()
    {
        return field_146209_f;
    }

    @Override
    public int getY()
    {
        return field_146210_g;
    }

    @Override
    public int getWidgetWidth()
    {
        return this.field_146218_h;
    }

    @Override
    public int getWidgetHeight()
    {
        return this.field_146219_i;
    }

    @Override
    public boolean isHovered()
    {
        return hovered;
    }

    @Override
    public void setActive(boolean value)
    {
        this.func_146184_c(value);
    }

    public static class TextState
    {
        /**
         * Default filter accepts any non-null string.
         */
        Predicate<String> filter = Objects::nonNull;
        Consumer<String> callback;

        String value = "";
        PregenText owner;

        public TextState()
        {
        }

        public TextState(String value)
        {
            this.value = value;
        }

        public TextState(String value, Predicate<String> filter)
        {
            this.filter = filter;
            this.value = value;
        }

        void setOwner(PregenText text)
        {
            owner = text;
        }

        public TextState setCallback(Consumer<String> listener)
        {
            this.callback = listener;
            return this;
        }

        public PregenText getOwner()
        {
            return owner;
        }

        public void setFilter(Predicate<String> filter, String defaultValue)
        {
            this.filter = filter;
            if(owner != null) owner.func_175205_a(filter);
            // After the filter changes, a value it rejects, or an empty value, is replaced with
            // defaultValue; a null filter skips this check.
            if(filter != null && (!filter.test(value) || value.isEmpty())) setValue(defaultValue);
        }

        public Predicate<String> getFilter()
        {
            return filter;
        }

        /**
         * Only called from the owning field, so the text is not written back into it.
         */
        void updateValue(String value)
        {
            this.value = value;
            if(this.callback != null) this.callback.accept(value);
        }

        public String getValue()
        {
            return value;
        }

        public TextState setValue(String value)
        {
            // A null value is ignored and leaves the current text unchanged.
            if(value == null) return this;
            this.value = value;
            // Setting the field's text does not run the callback; only edits typed into the field
            // reach it.
            if(owner != null) owner.func_146180_a(value);
            return this;
        }
    }
}
