// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat text does.
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
	private final Action action;
	private final String value;

	public ClickEvent(Action action, String value) {
		this.action = action;
		this.value = value;
	}

	public Action getAction() {
		return this.action;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ClickEvent event && event.action == this.action && event.value.equals(this.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.action, this.value);
	}

	/**
	 * Lacks the OPEN_FILE and COPY_TO_CLIPBOARD actions that Minecraft's ClickEvent has.
	 */
	public enum Action {
		OPEN_URL,
		RUN_COMMAND,
		SUGGEST_COMMAND,
		CHANGE_PAGE;
	}
}
