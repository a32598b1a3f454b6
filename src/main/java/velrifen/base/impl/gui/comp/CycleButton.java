/*
 * A button that steps through a list of values held in a CycleState and shows the text the state's
 * display function gives for the current value. A press moves forward or backward, or, when
 * selectScreen is set and GuiScreen.func_146271_m() is true, opens a SelectorScreen to pick a
 * value directly. Each of these paths refreshes the label and then calls onChange. The button and
 * its state point at each other, so changes made on the state side, such as setValues or
 * updateText, can rewrite this button's label.
 */
package velrifen.base.impl.gui.comp;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.ITextComponent;

import velrifen.base.impl.gui.SelectorScreen;

public class CycleButton<T> extends PregenButton {
    
    CycleState<T>       state;
    /**
     * Called with this button after each change that comes from a press or from the selector
     * screen, and may be null. It is not called by setValues or selected.
     */
    Consumer<CycleButton<T>> onChange;
    /**
     * Matters only when GuiScreen.func_146271_m() is true at press time, and is turned on through
     * withSelectScreen.
     */
    boolean             selectScreen = false;
    
    public CycleButton(int x, int y, int width, int height, List<T> values, T current, Function<T, ITextComponent> displayFunction,
                       Consumer<CycleButton<T>> onChange) {
        this(x, y, width, height, new CycleState<>(current, displayFunction, values), onChange);
    }
    
    public CycleButton(int x, int y, int width, int height, CycleState<T> state, Consumer<CycleButton<T>> onChange) {
        // The handler is null and onPress below does not call the superclass, so presses reach
        // neither a handler nor a button group; changes are reported through onChange instead.
        super(x, y, width, height, state.getCurrentText(), null);
        this.state = state;
        this.onChange = onChange;
        // Registering the owner lets CycleState.setValues and updateText rewrite this button's
        // label.
        this.state.setOwner(this);
    }
    
    public CycleButton<T> withSelectScreen() {
        this.selectScreen = true;
        return this;
    }
    
    public CycleButton<T> setValues(List<T> newValues) {
        // The state returns true only when the current value was missing from the new list and was
        // replaced by its first entry. When the value survives, the state has already refreshed
        // the label through its owner.
        if(state.setValues(newValues)) {
            // Reads the first character only when the current text is not empty.
            if(!field_146126_j.isEmpty()) {
                field_146126_j.charAt(0);
            }
            setDisplayText(state.getCurrentText());
        }
        return this;
    }
    
    public CycleButton<T> selected(T value) {
        // The label is refreshed only when the value is in the list and differs from the current
        // one, and onChange is not called.
        if(state.setValue(value)) {
            setDisplayText(state.getCurrentText());
        }
        return this;
    }
    
    @Override
    public void onPress(int b) {
        // GuiScreen.func_146271_m() is checked first, so it takes priority over func_146272_n()
        // and mouse button 1. Without the selector flag, that branch steps backwards just like the
        // others.
        if(GuiScreen.func_146271_m()) {
            if(selectScreen) {
                Minecraft mc = Minecraft.func_71410_x();
                GuiScreen screen = new SelectorScreen<>(
                        mc.field_71462_r,
                        state.values,
                        state.value,
                        state.displayFunction,
                        (value) -> {
                            // setValue ignores a value that is not in the list, but the label is
                            // still refreshed and onChange still fires.
                            state.setValue(value);
                            setDisplayText(state.getCurrentText());
                            if(onChange != null) {
                                onChange.accept(this);
                            }
                        }
                );
                mc.func_147108_a(screen);
            } else {
                state.cycleBackwards();
                setDisplayText(state.getCurrentText());
                if(onChange != null) {
                    onChange.accept(this);
                }
            }
        } else if(GuiScreen.func_146272_n() || b == 1) {
            // Button index 1 also steps backwards; for example, with values [A, B, C] at A, the
            // value moves to C.
            state.cycleBackwards();
            setDisplayText(state.getCurrentText());
            if(onChange != null) {
                onChange.accept(this);
            }
        } else {
            // The default path steps forward and wraps from the last entry back to the first.
            state.cycle();
            setDisplayText(state.getCurrentText());
            if(onChange != null) {
                onChange.accept(this);
            }
        }
    }
    
    public List<T> getValues() {
        return state.getValues();
    }
    
    public int getIndex() {
        return state.getIndex();
    }
    
    public T getValue() {
        return state.getValue();
    }
    
    /**
     * Keeps the list, the current value and the display function apart from the button, so a state
     * can be built before its button exists. If the value is not in the list, getIndex is -1, so
     * cycle lands on the first entry and cycleBackwards on the last.
     */
    public static class CycleState<T> {
    
        Function<T, ITextComponent> displayFunction;
        List<T>                     values;
        T                           value;
        CycleButton<T>              owner;
    
        @SafeVarargs
        public CycleState(T value, ITextComponent name, T... values) {
            // Every value shows the same fixed name, whatever the value is.
            this(value, v -> name, Arrays.asList(values));
        }
    
        public CycleState(T value, ITextComponent name, List<T> values) {
            this(value, v -> name, values);
        }
    
        @SafeVarargs
        public CycleState(T value, Function<T, ITextComponent> displayFunction, T... values) {
            // Arrays.asList gives a fixed-size list backed by the varargs array.
            this(value, displayFunction, Arrays.asList(values));
        }
    
        public CycleState(T value, Function<T, ITextComponent> displayFunction, List<T> values) {
            this.displayFunction = displayFunction;
            this.values = values;
            this.value = value;
        }
    
        public ITextComponent getCurrentText() {
            return displayFunction.apply(value);
        }
    
        public ITextComponent getText(T value) {
            return displayFunction.apply(value);
        }
    
        /**
         * Matching is by equals through indexOf, so with duplicate entries the first match wins,
         * and cycling from a duplicate continues from its first occurrence.
         */
        public int getIndex() {
            return values.indexOf(value);
        }
    
        public List<T> getValues() {
            return values;
        }
    
        public T getValue() {
            return value;
        }
    
        public CycleState<T> setOwner(CycleButton<T> owner) {
            this.owner = owner;
            return this;
        }
    
        public CycleButton<T> getOwner() {
            return owner;
        }
    
        /**
         * The new list is stored as given, not copied. If the current value is gone, it falls back
         * to entry 0 and returns true, and an empty list throws from get(0). Otherwise it
         * refreshes the owner's label itself and returns false.
         */
        public boolean setValues(List<T> newValues) {
            values = newValues;
            if(!values.contains(value)) {
                return setValue(values.get(0));
            } else {
                if(owner != null) {
                    owner.setDisplayText(getCurrentText());
                }
                return false;
            }
        }
    
        public boolean setValue(T value) {
            int index = values.indexOf(value);
            // Index -1 rejects values outside the list, and comparing against getIndex skips a
            // no-op. The list's own element is stored, so an equal but distinct argument is
            // replaced by the list's instance.
            if(index != -1 && index != getIndex()) {
                this.value = values.get(index);
                return true;
            }
            return false;
        }
    
        public void updateText() {
            if(owner != null) {
                owner.setDisplayText(getCurrentText());
            }
        }
    
    
        public void cycleBackwards() {
            // With three values, index 0 gives -1, which wraps to index 2. Neither cycle method
            // touches the label, so callers refresh it.
            int i = getIndex() - 1;
            value = values.get(i < 0 ? values.size() - 1 : i);
        }
    
        public void cycle() {
            // With three values, index 2 gives 3 % 3 = 0. An empty list makes the modulo divide by
            // zero and throw ArithmeticException.
            value = values.get((getIndex() + 1) % values.size());
        }
    
    }
}
