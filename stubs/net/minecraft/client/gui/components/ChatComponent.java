// Stand-in for Minecraft's ChatComponent: the chat lines shown to the player, newest last.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
	private final List<Component> messages = new ArrayList<>();

	public void addMessage(Component message) {
		synchronized(this.messages) {
			this.messages.add(message);
		}
	}

	public List<Component> getMessages() {
		synchronized(this.messages) {
			return new ArrayList<>(this.messages);
		}
	}

	public void clearMessages(boolean clearSentMsgHistory) {
		synchronized(this.messages) {
			this.messages.clear();
		}
	}
}
