// Stand-in for NeoForge's ModContainer: one loaded mod, its info and its mod bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
	private final IModInfo info;
	private final IEventBus eventBus;

	public ModContainer(IModInfo info, IEventBus eventBus) {
		this.info = info;
		this.eventBus = eventBus;
	}

	public String getModId() {
		return this.info.getModId();
	}

	public IModInfo getModInfo() {
		return this.info;
	}

	public IEventBus getEventBus() {
		return this.eventBus;
	}
}
