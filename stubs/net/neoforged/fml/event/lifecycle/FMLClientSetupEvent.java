// Stand-in for NeoForge's FMLClientSetupEvent, posted on each mod's bus by the stand-in mod loader.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLClientSetupEvent extends ModLifecycleEvent {
	public FMLClientSetupEvent(ModContainer container) {
		super(container);
	}
}
