/*
 * A button that steps through a list of values and shows the current value's text as its label.
 * The list, the current and default value and the text function live in a CycleState, which is
 * linked back to the button. Left click moves forward, and right click or Shift moves back. Middle
 * click returns to the default value. Control moves back, or after withSelectScreen opens a
 * SelectorScreen to pick a value directly. Each change made by the user refreshes the label and
 * then calls onChange with the button, while selected and setValues change the value without
 * calling onChange.
 */
package velrifen.base.impl.comp;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import velrifen.base.impl.SelectorScreen;

public class CycleButton<T> extends PregenButton {

	/**
	 * Linked to the state through setOwner, so CycleState.setValues and updateText can rewrite
	 * this button's label themselves.
	 */
	CycleState<T> state;
	Consumer<CycleButton<T>> onChange;
	boolean selectScreen = false;
	
	/**
	 * Builds a fresh CycleState whose default value is current, so a later middle click returns to
	 * current.
	 */
	public CycleButton(int xPos, int yPos, int width, int height, List<T> values, T current, Function<T, Component> displayFunction, Consumer<CycleButton<T>> onChange) {
		this(xPos, yPos, width, height, new CycleState<>(current, displayFunction, values), onChange);
	}
	
	/**
	 * The initial label comes from the state's current value; no press handler is passed because
	 * onPress is overridden below.
	 */
	public CycleButton(int xPos, int yPos, int width, int height, CycleState<T> state, Consumer<CycleButton<T>> onChange) {
		super(xPos, yPos, width, height, state.getCurrentText(), null);
		this.state = state;
		this.onChange = onChange;
		this.state.setOwner(this);
	}
	
	public CycleButton<T> withSelectScreen() {
		selectScreen = true;
		return this;
	}
	
	public CycleButton<T> setValues(List<T> newValues) {
		if(state.setValues(newValues))
			this.setMessage(state.getCurrentText());
		return this;
	}
	
	/**
	 * Only a value that is in the list and differs from the current one changes anything; the
	 * label is refreshed in that case and onChange is not called.
	 */
	public CycleButton<T> selected(T value) {
		if(state.setValue(value))
			this.setMessage(state.getCurrentText());
		return this;
	}
	
	/**
	 * Mouse button of the click in progress: isValidClickButton records 0 or 1 before onPress runs
	 * and onPress sets it back to 0, so a press that does not pass through isValidClickButton
	 * (starting at -1 or 0) steps forward.
	 */
	int lastPress = -1;
	
	@Override
	protected boolean isValidClickButton(int button) {
		if(button == 0 || button == 1) {
			lastPress = button;
			return true;
		}
		return false;
	}
	
	@Override
	public void onPress() {
		if(Screen.hasControlDown()) {
			if(selectScreen) {
				Minecraft minecraft = Minecraft.getInstance();
				// The picker gets the live list and current value; its callback applies the pick,
				// refreshes the label and calls onChange even when the pick equals the current
				// value.
				Screen screen = new SelectorScreen<>(minecraft.screen, state.values, state.value, state.displayFunction, pick -> {
					state.setValue(pick);
					this.setMessage(state.getCurrentText());
					if(onChange != null)
						onChange.accept(this);
				});
				minecraft.setScreen(screen);
			}
			else {
				state.cycleBackwards();
				this.setMessage(state.getCurrentText());
				if(onChange != null)
					onChange.accept(this);
			}
		}
		else {
			// Right click (lastPress 1) and Shift both step back, e.g. values [A, B, C] with A
			// current gives C.
			if(Screen.hasShiftDown() || lastPress == 1) {
				state.cycleBackwards();
				this.setMessage(state.getCurrentText());
				if(onChange != null)
					onChange.accept(this);
			}
			else {
				state.cycle();
				this.setMessage(state.getCurrentText());
				if(onChange != null)
					onChange.accept(this);
			}
		}
		lastPress = 0;
	}
	
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Middle click is handled before the parent because isValidClickButton rejects button 2,
		// so super.mouseClicked would ignore it; clicked limits the reset to clicks inside this
		// button.
		if(button == 2 && this.clicked(mouseX, mouseY)) {
			state.reset();
			this.setMessage(state.getCurrentText());
			if(onChange != null)
				onChange.accept(this);
			return true;
		}
		if(super.mouseClicked(mouseX, mouseY, button))
			return true;
		// A click that was not taken by this button must not leave a stale mouse button behind.
		lastPress = 0;
		return false;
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
	 * Value model behind a CycleButton; while no owner is set, setValues and updateText change
	 * only the state and touch no label.
	 */
	public static class CycleState<T> {
		Function<T, Component> displayFunction;
		List<T> values;
		T defaultValue;
		T value;
		CycleButton<T> owner;
		
		@SafeVarargs
		public CycleState(T value, Component name, T... values) {
			this(value, t -> name, Arrays.asList(values));
		}

		public CycleState(T value, Component name, List<T> values) {
			this(value, t -> name, values);
		}
		
		@SafeVarargs
		public CycleState(T value, Function<T, Component> displayFunction, T... values) {
			this(value, displayFunction, Arrays.asList(values));
		}
		
		/**
		 * The given list is stored as is, and value becomes both current and default; value need
		 * not be in the list, in which case getIndex returns -1 until a cycle or setValue.
		 */
		public CycleState(T value, Function<T, Component> displayFunction, List<T> values) {
			this.displayFunction = displayFunction;
			this.values = values;
			this.value = value;
			this.defaultValue = value;
		}
		
		public Component getCurrentText() {
			return displayFunction.apply(value);
		}
		
		public Component getText(T value) {
			return displayFunction.apply(value);
		}
		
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
		 * Expects a non-empty list, since get(0) is used. A default no longer listed moves to the
		 * first element. A current value no longer listed is replaced by the first element, and
		 * setValue's true is returned so the caller refreshes the label. Otherwise the state
		 * refreshes its owner's label itself and returns false.
		 */
		public boolean setValues(List<T> newValues) {
			values = newValues;
			if(!values.contains(defaultValue)) {
				defaultValue = values.get(0);
			}
			if(!values.contains(value)) {
				return setValue(values.get(0));
			}
			if(owner != null)
				owner.setMessage(this.getCurrentText());
			return false;
		}
		
		/**
		 * Matches by equals through indexOf and stores the list's own element; a current value
		 * missing from the list has index -1, so any listed value replaces it.
		 */
		public boolean setValue(T value) {
			int index = values.indexOf(value);
			if (index != -1 && index != this.getIndex()) {
				this.value = values.get(index);
				return true;
			}
			return false;
		}
		
		public void updateText() {
			if(owner != null)
				owner.setMessage(getCurrentText());
		}
		
		/**
		 * Only the value changes; the caller has to refresh the label, as mouseClicked does.
		 */
		public void reset() {
			this.value = defaultValue;
		}
		
		/**
		 * When the current value is first, or not listed (index -1), index goes negative and wraps
		 * to the last element.
		 */
		public void cycleBackwards() {
			int index = this.getIndex() - 1;
			this.value = values.get(index < 0 ? values.size() - 1 : index);
		}
		
		/**
		 * Wraps with modulo: with three values, index 2 gives (2 + 1) % 3 = 0, and an unlisted
		 * current value (index -1) lands on the first element.
		 */
		public void cycle() {
			this.value = values.get((this.getIndex() + 1) % values.size());
		}
		
	}
}
