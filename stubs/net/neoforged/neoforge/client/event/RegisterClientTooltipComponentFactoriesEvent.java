// Stand-in for NeoForge's RegisterClientTooltipComponentFactoriesEvent: a mod-bus event to register tooltip component factories.
package net.neoforged.neoforge.client.event;

import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.ClientTooltipComponentManager;

public class RegisterClientTooltipComponentFactoriesEvent extends Event implements IModBusEvent {
	public <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
		ClientTooltipComponentManager.register(type, factory);
	}
}
