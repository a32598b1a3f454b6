/*
 * Keeps a list of buttons in which at most one is selected, marked by being disabled while the
 * others are enabled, like radio buttons. Indices follow insertion order, and null placeholders
 * from addEmptyButton take an index but are skipped when enabling. setActive reports the new index
 * to the listener, and setQuietActive makes the same switch without notifying it.
 */
package velrifen.base.impl.comp;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class PregenButtonGroup {
	
	List<PregenBaseButton> buttons = new ObjectArrayList<>();
	IntConsumer listener;
	/**
	 * -1 until the first button is added; clear does not reset it.
	 */
	int activeIndex = -1;
	
	public PregenButtonGroup(IntConsumer listener) {
		this.listener = listener;
	}

	public void clear() {
		for(PregenBaseButton button : buttons)
			if(button != null)
				button.group = null;
		buttons.clear();
	}
	
	public void addEmptyButton() {
		buttons.add(null);
	}
	
	public void addButton(PregenBaseButton button) {
		// The first button added becomes selected. If activeIndex survived a clear, the button
		// added at that index is selected again, e.g. with activeIndex 2 the third button added
		// after clear starts disabled.
		if(activeIndex == -1 || activeIndex == buttons.size()) {
			button.active = false;
			activeIndex = buttons.size();
		}
		buttons.add(button);
		button.group = this;
	}
	
	public int getActiveIndex() {
		return activeIndex;
	}
	
	/**
	 * Restores the disabled and enabled pattern for the current selection without notifying the
	 * listener.
	 */
	public void reapply() {
		if(activeIndex == -1)
			return;
		PregenBaseButton button = buttons.get(activeIndex);
		button.active = false;
		for(PregenBaseButton entry : buttons)
			if(entry != button && entry != null)
				entry.active = true;
	}
	
	public void setActive(int index) {
		setActive(buttons.get(index));
	}
	
	public void setActive(PregenBaseButton button) {
		int newIndex = buttons.indexOf(button);
		// A button outside the group or one already selected changes nothing and does not notify
		// the listener.
		if (newIndex == -1 || newIndex == activeIndex)
			return;
		activeIndex = newIndex;
		button.active = false;
		for(PregenBaseButton entry : buttons)
			if(entry != button && entry != null)
				entry.active = true;
		if(listener != null)
			listener.accept(newIndex);
	}
	
	public void setQuietActive(int index) {
		setQuietActive(buttons.get(index));
	}
	
	public void setQuietActive(PregenBaseButton button) {
		int newIndex = buttons.indexOf(button);
		if (newIndex == -1 || newIndex == activeIndex)
			return;
		activeIndex = newIndex;
		button.active = false;
		for(PregenBaseButton entry : buttons)
			if(entry != button && entry != null)
				entry.active = true;
	}
	
	/**
	 * Null placeholders are passed to the consumer too.
	 */
	public void iterateButtons(Consumer<PregenBaseButton> consumer) {
		buttons.forEach(consumer);
	}
	
}
