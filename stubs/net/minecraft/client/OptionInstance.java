// Stand-in for Minecraft's OptionInstance: one option value, with a listener run when it changes.
package net.minecraft.client;

import java.util.function.Consumer;

public final class OptionInstance<T> {
	private final String caption;
	private final Consumer<T> onValueUpdate;
	private T value;

	public OptionInstance(String caption, T initialValue, Consumer<T> onValueUpdate) {
		this.caption = caption;
		this.value = initialValue;
		this.onValueUpdate = onValueUpdate;
	}

	public T get() {
		return this.value;
	}

	public void set(T value) {
		if(value.equals(this.value))
			return;
		this.value = value;
		this.onValueUpdate.accept(value);
	}

	@Override
	public String toString() {
		return this.caption;
	}
}
