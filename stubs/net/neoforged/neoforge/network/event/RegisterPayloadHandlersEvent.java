// Stand-in for NeoForge's RegisterPayloadHandlersEvent: posted once on the mod bus; mods register their payload types through its registrar.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
	/**
	 * Each start of the game registers its payload types afresh.
	 */
	public RegisterPayloadHandlersEvent() {
		NetworkRegistry.clear();
	}

	public PayloadRegistrar registrar(String version) {
		return new PayloadRegistrar(version);
	}
}
