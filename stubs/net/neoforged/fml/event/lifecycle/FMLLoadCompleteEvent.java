// Stand-in for NeoForge's FMLLoadCompleteEvent, posted on each mod's bus by the stand-in mod loader.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLLoadCompleteEvent extends ModLifecycleEvent {
	public FMLLoadCompleteEvent(ModContainer container) {
		super(container);
	}
}
