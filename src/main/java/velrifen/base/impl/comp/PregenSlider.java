/*
 * A whole-number slider widget backed by a SliderState, which holds the value, the range, the
 * label function and the listener, and may be set up before the widget exists. The constructor
 * starts the handle at the state's fraction and sets state.owner, so later state changes refresh
 * the widget through updateSlider. Dragging goes the other way: applyValue maps the 0 to 1
 * position onto the range and calls state.set, which clamps the value, refreshes the slider and
 * notifies the listener. Tooltips come from an optional function that runs only while the slider
 * is hovered.
 */
package velrifen.base.impl.comp;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import velrifen.base.impl.BasePregenScreen;

/**
 * Slider over whole numbers. Its value and label live in a SliderState, so the state can be built
 * and changed before the widget exists.
 */
public class PregenSlider extends AbstractSliderButton implements BasePregenScreen.ITooltipProvider {
	SliderState state;
	Function<PregenSlider, Component> tooltip;
	
	public PregenSlider(int x, int y, int width, int height, SliderState state) {
		super(x, y, width, height, Component.empty(), state.fraction());
		this.state = state;
		// Setting the owner lets later set calls reach this widget and its listener.
		state.owner = this;
		this.updateMessage();
	}
	
	public int get() {
		return this.state.value;
	}
	
	public PregenSlider setTooltip(Function<PregenSlider, Component> tooltip) {
		this.tooltip = tooltip;
		return this;
	}
	
	@Override
	protected void updateMessage() {
		this.setMessage(this.state.label.apply(this.state.value));
	}
	
	@Override
	protected void applyValue() {
		// With min 0 and max 10, a position of 0.37 becomes 3.7 and rounds to 4. The set call then
		// snaps the handle back to 0.4 through updateSlider.
		this.state.set(this.state.min + (int) Math.round(this.value * (this.state.max - this.state.min)));
	}
	
	void updateSlider() {
		// Moves the handle to the exact fraction of the stored whole number.
		this.value = this.state.fraction();
		this.updateMessage();
	}
	
	@Override
	public void provideTooltips(Consumer<Component> tooltips) {
		if(this.tooltip != null && this.isHovered()) {
			Component result = this.tooltip.apply(this);
			if(result != null)
				tooltips.accept(result);
		}
	}
	
	/**
	 * Value, range and label of a slider. A change made through set, increaseOnce or decreaseOnce
	 * is reported to the listener once the slider exists; setQuietly reports nothing.
	 */
	public static class SliderState {
		int value;
		int min;
		int max;
		IntFunction<Component> label;
		Consumer<PregenSlider> listener;
		PregenSlider owner;
		
		public SliderState(int value, int min, int max, IntFunction<Component> label) {
			this.min = min;
			this.max = max;
			this.value = Mth.clamp(value, min, max);
			this.label = label;
		}
		
		/** Labelled as prefix, value, suffix. */
		public SliderState(int value, int min, int max, Component prefix, Component suffix) {
			// With the prefix "Radius: " and the suffix " chunks", the value 16 reads "Radius: 16
			// chunks".
			this(value, min, max, v -> Component.empty().append(prefix).append(Integer.toString(v)).append(suffix));
		}
		
		public SliderState setListener(Consumer<PregenSlider> listener) {
			this.listener = listener;
			return this;
		}
		
		double fraction() {
			// An empty or inverted range gives 0 so there is no division by zero; value 5 in 0 to
			// 20 gives 0.25.
			return this.max <= this.min ? 0D : (double) (this.value - this.min) / (this.max - this.min);
		}
		
		public int get() {
			return this.value;
		}
		
		public int getMin() {
			return this.min;
		}
		
		public int getMax() {
			return this.max;
		}
		
		public void set(int value) {
			int old = this.value;
			this.setQuietly(value);
			// Notifies only when clamping left an actual change, so increaseOnce at max calls no
			// listener, and only once a slider exists.
			if(old != this.value && this.listener != null && this.owner != null)
				this.listener.accept(this.owner);
		}
		
		public void setQuietly(int value) {
			this.value = Mth.clamp(value, this.min, this.max);
			this.updateText();
		}
		
		public void setMinValue(int min) {
			this.min = min;
			// Changing a bound clamps the value again without notifying the listener, even if the
			// value moved.
			this.setQuietly(this.value);
		}
		
		public void setMaxValue(int max) {
			this.max = max;
			this.setQuietly(this.value);
		}
		
		public void increaseOnce() {
			this.set(this.value + 1);
		}
		
		public void decreaseOnce() {
			this.set(this.value - 1);
		}
		
		public void updateText() {
			if(this.owner != null)
				this.owner.updateSlider();
		}
		
		public PregenSlider getOwner() {
			return this.owner;
		}
	}
}
