// Stand-in for NeoForge's ClientTooltipComponentManager: the tooltip component factories registered by mods.
package net.neoforged.neoforge.client.gui;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public final class ClientTooltipComponentManager {
	static final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> FACTORIES = new IdentityHashMap<>();

	private ClientTooltipComponentManager() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
		if(FACTORIES.put(type, (Function<TooltipComponent, ClientTooltipComponent>) factory) != null)
			throw new IllegalStateException("Factory already registered for " + type.getName());
	}

	/** Null when no factory is registered for the component's class. */
	public static ClientTooltipComponent createClientTooltipComponent(TooltipComponent component) {
		Function<TooltipComponent, ClientTooltipComponent> factory = FACTORIES.get(component.getClass());
		return factory == null ? null : factory.apply(component);
	}
}
