// Stand-in for NeoForge's ClientChatReceivedEvent: a chat message about to be shown; listeners may replace it.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
	private Component message;

	public ClientChatReceivedEvent(Component message) {
		this.message = message;
	}

	public Component getMessage() {
		return this.message;
	}

	public void setMessage(Component message) {
		this.message = message;
	}
}
