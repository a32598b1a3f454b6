// Stand-in for NeoForge's RegisterClientReloadListenersEvent: a mod-bus event adding listeners to the client's resource reloads.
package net.neoforged.neoforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
	private final ReloadableResourceManager resourceManager;

	public RegisterClientReloadListenersEvent(ReloadableResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public void registerReloadListener(PreparableReloadListener listener) {
		this.resourceManager.registerReloadListener(listener);
	}
}
