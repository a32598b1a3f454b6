// Stand-in for NeoForge's RegisterGuiLayersEvent: a mod-bus event that places HUD layers relative to the others.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
	private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers;

	/** layers: the HUD's layers from bottom to top, to which the registered ones are added. */
	public RegisterGuiLayersEvent(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers) {
		this.layers = layers;
	}

	private int indexOf(ResourceLocation id) {
		for(int i = 0; i < this.layers.size(); i++)
			if(this.layers.get(i).getKey().equals(id))
				return i;
		throw new IllegalArgumentException("Unknown gui layer " + id);
	}

	private void insert(int index, ResourceLocation id, LayeredDraw.Layer layer) {
		for(Map.Entry<ResourceLocation, LayeredDraw.Layer> entry : this.layers)
			if(entry.getKey().equals(id))
				throw new IllegalArgumentException("Gui layer registered twice: " + id);
		this.layers.add(index, Map.entry(id, layer));
	}

	public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
		this.insert(this.layers.size(), id, layer);
	}

	public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
		this.insert(this.indexOf(other), id, layer);
	}
}
