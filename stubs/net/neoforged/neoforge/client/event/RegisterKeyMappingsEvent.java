// Stand-in for NeoForge's RegisterKeyMappingsEvent: a mod-bus event that adds key mappings to the options.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import org.apache.commons.lang3.ArrayUtils;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
	private final Options options;

	public RegisterKeyMappingsEvent(Options options) {
		this.options = options;
	}

	public void register(KeyMapping key) {
		this.options.keyMappings = ArrayUtils.add(this.options.keyMappings, key);
	}
}
