// Stand-in for NeoForge's InputEvent: key presses and mouse button actions, posted on the game bus.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
	public static class Key extends InputEvent {
		private final int key;
		private final int action;
		private final int modifiers;

		/**
		 * The scan code is dropped; unlike NeoForge's Key event, this stub has no getScanCode.
		 */
		public Key(int key, int scanCode, int action, int modifiers) {
			this.key = key;
			this.action = action;
			this.modifiers = modifiers;
		}

		public int getKey() {
			return this.key;
		}

		public int getAction() {
			return this.action;
		}

		public int getModifiers() {
			return this.modifiers;
		}
	}

	public abstract static class MouseButton extends InputEvent {
		private final int button;
		private final int action;
		private final int modifiers;

		protected MouseButton(int button, int action, int modifiers) {
			this.button = button;
			this.action = action;
			this.modifiers = modifiers;
		}

		public int getButton() {
			return this.button;
		}

		public int getAction() {
			return this.action;
		}

		public int getModifiers() {
			return this.modifiers;
		}

		public static class Pre extends MouseButton implements ICancellableEvent {
			public Pre(int button, int action, int modifiers) {
				super(button, action, modifiers);
			}
		}

		public static class Post extends MouseButton {
			public Post(int button, int action, int modifiers) {
				super(button, action, modifiers);
			}
		}
	}
}
