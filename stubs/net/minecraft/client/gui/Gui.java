// Stand-in for Minecraft's Gui (the HUD): its named layers, in the order NeoForge places them; the game's own layers draw nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
	private final Minecraft minecraft;
	private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();
	private final ChatComponent chat = new ChatComponent();

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
		for(ResourceLocation id : VanillaGuiLayers.ORDER)
			this.layers.add(Map.entry(id, (graphics, delta) -> {}));
	}

	public ChatComponent getChat() {
		return this.chat;
	}

	/** The layers from bottom to top; RegisterGuiLayersEvent adds to this list. */
	public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> getLayers() {
		return this.layers;
	}

	public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
		if(this.minecraft.options.hideGui)
			return;
		LayeredDraw draw = new LayeredDraw();
		for(Map.Entry<ResourceLocation, LayeredDraw.Layer> entry : this.layers)
			draw.add(entry.getValue());
		draw.render(graphics, deltaTracker);
	}
}
