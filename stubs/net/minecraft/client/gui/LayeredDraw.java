// Stand-in for Minecraft's LayeredDraw: HUD layers drawn in order, each a little above the last.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
	private final List<Layer> layers = new ArrayList<>();

	public LayeredDraw add(Layer layer) {
		this.layers.add(layer);
		return this;
	}

	public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
		graphics.pose().pushPose();
		for(Layer layer : this.layers) {
			layer.render(graphics, deltaTracker);
			graphics.pose().translate(0.0F, 0.0F, 200.0F);
		}
		graphics.pose().popPose();
	}

	public interface Layer {
		void render(GuiGraphics graphics, DeltaTracker deltaTracker);
	}
}
