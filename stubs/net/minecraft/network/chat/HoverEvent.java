// Stand-in for Minecraft's HoverEvent: what hovering over a piece of chat text shows (only text here).
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
	private final Action<?> action;
	private final Object value;

	public <T> HoverEvent(Action<T> action, T value) {
		this.action = action;
		this.value = value;
	}

	public Action<?> getAction() {
		return this.action;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(Action<T> action) {
		return this.action == action ? (T) this.value : null;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof HoverEvent event && event.action == this.action && event.value.equals(this.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.action, this.value);
	}

	public static class Action<T> {
		/**
		 * Only SHOW_TEXT exists here. Minecraft also has SHOW_ITEM and SHOW_ENTITY.
		 */
		public static final Action<Component> SHOW_TEXT = new Action<>();

		private Action() {
		}
	}
}
