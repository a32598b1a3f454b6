/*
 * An icon button that steps through a list of values, drawing the current value's icon and giving
 * its text as the tooltip. IconCycleState holds the list, the current value and the icon and text
 * functions, and can update the button itself. Left click moves forward, and right click or Shift
 * moves back. Control moves back, or after withSelectScreen opens a SelectorScreen. Each of these
 * updates the icon and tooltip and then calls onChange. Unlike CycleButton it keeps no default
 * value and has no middle-click reset, and selected and setValues change the value without calling
 * onChange.
 */
package velrifen.base.impl.comp;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import velrifen.base.impl.SelectorScreen;

public class CycleIconButton<T> extends PregenIconButton {

	/**
	 * Linked to the state via setOwner so the state can push the icon and tooltip to this button
	 * directly.
	 */
	IconCycleState<T> state;
	Consumer<CycleIconButton<T>> onChange;
	boolean selectScreen = false;
	
	public CycleIconButton(int xPos, int yPos, int width, int height, List<T> values, T current, Function<T, Component> displayFunction, Function<T, ResourceLocation> iconFunction, Consumer<CycleIconButton<T>> onChange) {
		this(xPos, yPos, width, height, new IconCycleState<>(current, displayFunction, iconFunction, values), onChange);
	}
	
	public CycleIconButton(int xPos, int yPos, int width, int height, IconCycleState<T> state, Consumer<CycleIconButton<T>> onChange) {
		// The initial icon comes from the state's current value; no press handler is passed
		// because onPress is overridden below.
		super(xPos, yPos, width, height, state.getCurrentIcon(), null);
		this.state = state;
		this.onChange = onChange;
		this.state.setOwner(this);
	}
	
	public CycleIconButton<T> withSelectScreen() {
		selectScreen = true;
		return this;
	}
	
	/**
	 * Icon and tooltip are refreshed here only when the current value had to be replaced;
	 * otherwise IconCycleState.setValues has already refreshed them on its owner.
	 */
	public CycleIconButton<T> setValues(List<T> newValues) {
		if(state.setValues(newValues)) {
			this.setTexture(state.getCurrentIcon());
			this.setTooltip(state.getCurrentText());
		}
		return this;
	}
	
	/**
	 * Only a listed value different from the current one changes anything; onChange is not called.
	 */
	public CycleIconButton<T> selected(T value) {
		if(state.setValue(value)) {
			this.setTexture(state.getCurrentIcon());
			this.setTooltip(state.getCurrentText());
		}
		return this;
	}
	
	/**
	 * Set to 0 or 1 by isValidClickButton before onPress and back to 0 after it; only 1 makes
	 * onPress step backwards.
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
				// The callback applies the pick, updates icon and tooltip and calls onChange even
				// when the pick equals the current value.
				Screen screen = new SelectorScreen<>(minecraft.screen, state.values, state.value, state.displayFunction, pick -> {
					state.setValue(pick);
					this.setTexture(state.getCurrentIcon());
					this.setTooltip(state.getCurrentText());
					if(onChange != null)
						onChange.accept(this);
				});
				minecraft.setScreen(screen);
			}
			else {
				state.cycleBackwards();
				this.setTexture(state.getCurrentIcon());
				this.setTooltip(state.getCurrentText());
				if(onChange != null)
					onChange.accept(this);
			}
		}
		else {
			// Right click (lastPress 1) and Shift both step back, e.g. values [A, B, C] with A
			// current gives C.
			if(Screen.hasShiftDown() || lastPress == 1) {
				state.cycleBackwards();
				this.setTexture(state.getCurrentIcon());
				this.setTooltip(state.getCurrentText());
				if(onChange != null)
					onChange.accept(this);
			}
			else {
				state.cycle();
				this.setTexture(state.getCurrentIcon());
				this.setTooltip(state.getCurrentText());
				if(onChange != null)
					onChange.accept(this);
			}
		}
		lastPress = 0;
	}
	
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// isValidClickButton runs before the parent's bounds check, so a right click outside the
		// button still records 1; clearing it here keeps that from reversing the next press.
		if(super.mouseClicked(mouseX, mouseY, button))
			return true;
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
	 * Value model for CycleIconButton; value need not be in the list, in which case getIndex is -1
	 * until it changes.
	 */
	public static class IconCycleState<T> {
		Function<T, Component> displayFunction;
		Function<T, ResourceLocation> iconFunction;
		List<T> values;
		T value;
		CycleIconButton<T> owner;
		
		@SafeVarargs
		public IconCycleState(T value, Function<T, Component> displayFunction, Function<T, ResourceLocation> iconFunction, T... values) {
			this(value, displayFunction, iconFunction, Arrays.asList(values));
		}
		
		public IconCycleState(T value, Function<T, Component> displayFunction, Function<T, ResourceLocation> iconFunction, List<T> values) {
			this.displayFunction = displayFunction;
			this.iconFunction = iconFunction;
			this.values = values;
			this.value = value;
		}
		
		public Component getCurrentText() {
			return displayFunction.apply(value);
		}
		
		public Component getText(T value) {
			return displayFunction.apply(value);
		}
		
		public ResourceLocation getCurrentIcon() {
			return iconFunction.apply(value);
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
		
		public IconCycleState<T> setOwner(CycleIconButton<T> owner) {
			this.owner = owner;
			return this;
		}
		
		public CycleIconButton<T> getOwner() {
			return owner;
		}
		
		/**
		 * Expects a non-empty list, since get(0) is used. A current value no longer listed is
		 * replaced by the first element and true is returned for the caller to refresh. Otherwise
		 * the owner, if set, gets icon and tooltip here and false is returned.
		 */
		public boolean setValues(List<T> newValues) {
			values = newValues;
			if(!values.contains(value)) {
				return setValue(values.get(0));
			}
			if(owner != null) {
				owner.setTexture(getCurrentIcon());
				owner.setTooltip(getCurrentText());
			}
			return false;
		}
		
		/**
		 * Matches by equals via indexOf and stores the list's element; returns true only for a
		 * listed value that differs from the current one.
		 */
		public boolean setValue(T value) {
			int index = values.indexOf(value);
			if (index != -1 && index != this.getIndex()) {
				this.value = values.get(index);
				return true;
			}
			return false;
		}
		
		/**
		 * Pushes the current icon and text to the owner, and does nothing while no owner is set.
		 */
		public void updateText() {
			if(owner == null)
				return;
			owner.setTexture(getCurrentIcon());
			owner.setTooltip(getCurrentText());
		}
		
		/**
		 * Index 0 or an unlisted value (-1) gives a negative index, which wraps to the last
		 * element.
		 */
		public void cycleBackwards() {
			int index = this.getIndex() - 1;
			this.value = values.get(index < 0 ? values.size() - 1 : index);
		}
		
		/**
		 * E.g. three values at index 2 give (2 + 1) % 3 = 0; an unlisted value (-1) gives the
		 * first element.
		 */
		public void cycle() {
			this.value = values.get((this.getIndex() + 1) % values.size());
		}
		
	}
	
}
