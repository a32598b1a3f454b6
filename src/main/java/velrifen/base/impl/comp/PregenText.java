/*
 * Wraps a Minecraft EditBox text field around a TextState that holds its text, filter, hint and
 * length limit, so the state can be built before the widget and kept in sync afterwards. The
 * widget's constructor copies the state's settings in and then registers itself as the state's
 * owner. From then on, state setters push changes into the widget, and typed edits flow back
 * through the responder into TextState.updateValue and the state's callback. A silent flag stops
 * text pushed from the state from echoing back to it. TextState also supplies whole-number and
 * colour-channel filters.
 */
package velrifen.base.impl.comp;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class PregenText extends EditBox
{
    TextState state;

    /**
     * Recomputed on every render, so isHovered reports the pointer position as of the last frame
     * drawn.
     */
    boolean hovered;
    boolean silent;
    /**
     * Kept alongside the superclass flag because getInnerWidth needs to know whether the border is
     * drawn.
     */
    boolean bordered = true;

    /**
     * Pixels taken off the width for text when bordered; a 100-wide bordered field gives 92.
     */
    int innerDiff = 8;

    public PregenText(Font fontrendererObj, int x, int y, int par5Width, int par6Height)
    {
        this(fontrendererObj, x, y, par5Width, par6Height, new TextState());
    }

    public PregenText(Font fontrendererObj, int x, int y, int par5Width, int par6Height, TextState state)
    {
        super(fontrendererObj, x, y, par5Width, par6Height, Component.empty());
        this.state = state;

        // The limit is set before the value so an over-long initial text is cut to it, and the
        // state's filter and responder are installed only after the initial text is in place.
        this.setMaxLength(state.maxLength);
        this.setValue(state.getValue());
        this.setFilter(state.getFilter());
        this.setResponder(this::onResponse);
        if(state.hint != null) this.setHint(Component.literal(state.hint));

        // Registered last; from here on TextState setters forward their changes to this widget.
        state.setOwner(this);
    }

    @Override
    public int getInnerWidth()
    {
        return bordered ? this.width - innerDiff : this.width;
    }

    @Override
    public void setBordered(boolean enableBackgroundDrawing)
    {
        super.setBordered(enableBackgroundDrawing);
        this.bordered = enableBackgroundDrawing;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks)
    {
        // Bounds are half-open: with x 10 and width 50, mouseX 10 through 59 counts as hovered.
        this.hovered = this.isVisible() && mouseX >= this.getX() && mouseY >= this.getY() && mouseX < this.getX() + this.width && mouseY < this.getY() + this.height;
        super.renderWidget(graphics, mouseX, mouseY, partialTicks);
    }

    public void tick()
    {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean charTyped(char ch, int keyCode)
    {
        return super.charTyped(ch, keyCode);
    }

    @Override
    public void setValue(String text)
    {
        // Text set by the state itself is not reported back to it.
        silent = true;
        super.setValue(text);
        silent = false;
    }

    private void onResponse(String value)
    {
        // Only typed edits reach the state, since the state's own setValue has already stored its
        // text before pushing it here.
        if(!silent) state.updateValue(value);
    }

    @Override
    public void setX(int x)
    {
        super.setX(x);
    }

    @Override
    public void setY(int x)
    {
        super.setY(x);
    }

    @Override
    public int getX()
    {
        return super.getX();
    }

    @Override
    public int getY()
    {
        return super.getY();
    }

    public int getWidgetWidth()
    {
        return this.width;
    }

    public int getWidgetHeight()
    {
        return this.height;
    }

    @Override
    public boolean isHovered()
    {
        return hovered;
    }

    /**
     * Toggles editing rather than the widget's active flag, so the field still renders and tracks
     * hover.
     */
    public void setActive(boolean value)
    {
        this.setEditable(value);
    }

    public static class TextState
    {
        /**
         * The default accepts any non-null text.
         */
        Predicate<String> filter = Objects::nonNull;
        Consumer<String> callback;

        String value = "";
        String hint;
        int maxLength = 32;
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

        /**
         * The hint is shown greyed while the field is empty and not focused.
         */
        public TextState(String value, String hint)
        {
            this(value);
            this.hint = hint;
        }

        public TextState(String value, Predicate<String> filter, String hint)
        {
            this(value, filter);
            this.hint = hint;
        }

        /**
         * Whole numbers; an empty field is accepted, and so is a lone "-" unless only positive
         * numbers (0 included) are allowed.
         */
        public static Predicate<String> numberFilter(boolean positive)
        {
            return text -> {
                if(text.isEmpty() || !positive && "-".equals(text)) return true;
                try
                {
                    // Text too long for an int, such as "99999999999", throws and is rejected, and
                    // "-5" is rejected when positive is set.
                    int number = Integer.parseInt(text);
                    return !positive || number >= 0;
                }
                catch(NumberFormatException e)
                {
                    return false;
                }
            };
        }

        /**
         * Digits only; the field is left empty or holds a colour channel that handleRGBCorrection
         * keeps within 0 to 255.
         */
        public static Predicate<String> rgbFilter()
        {
            // An empty string has no characters, so allMatch returns true for it.
            return text -> text.chars().allMatch(Character::isDigit);
        }

        /**
         * Lowers a typed channel above 255 to 255.
         */
        public static void handleRGBCorrection(TextState state)
        {
            // Replaces any callback already set. The reset goes through state.setValue, which sets
            // the widget silently, so it does not re-enter this callback.
            state.setCallback(value -> {
                if(value.isEmpty()) return;
                try
                {
                    if(Integer.parseInt(value) > 255) state.setValue("255");
                }
                catch(NumberFormatException e)
                {
                    // Digits that overflow an int, like "99999999999", are lowered to 255 as well.
                    state.setValue("255");
                }
            });
        }

        public TextState apply(Consumer<TextState> action)
        {
            action.accept(this);
            return this;
        }

        public TextState setMaxLength(int length)
        {
            this.maxLength = length;
            // Before an owner exists only the field is stored, and the constructor applies it
            // later.
            if(owner != null) owner.setMaxLength(length);
            return this;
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

        public TextState setFilter(Predicate<String> filter, String defaultValue)
        {
            this.filter = filter;
            if(owner != null) owner.setFilter(filter);
            // An empty value is replaced by defaultValue even when the filter accepts it. A null
            // filter skips the reset, and a null defaultValue leaves the value unchanged because
            // setValue ignores null.
            if(filter != null && (!filter.test(value) || value.isEmpty())) setValue(defaultValue);
            return this;
        }

        public Predicate<String> getFilter()
        {
            return filter;
        }

        void updateValue(String value)
        {
            // Called from the owner's responder for user edits, so values set through setValue
            // never reach the callback.
            this.value = value;
            if(this.callback != null) this.callback.accept(value);
        }

        public String getValue()
        {
            return value;
        }

        public TextState setValue(String value)
        {
            if(value == null) return this;
            this.value = value;
            if(owner != null) owner.setValue(value);
            return this;
        }
    }
}
