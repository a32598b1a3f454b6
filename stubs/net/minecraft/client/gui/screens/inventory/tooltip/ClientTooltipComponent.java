// Stand-in for Minecraft's ClientTooltipComponent: one drawn piece of a tooltip (a text line or an image).
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.neoforge.client.gui.ClientTooltipComponentManager;

import org.joml.Matrix4f;

public interface ClientTooltipComponent {
	static ClientTooltipComponent create(FormattedCharSequence text) {
		return new ClientTextTooltip(text);
	}

	/** Built by the factory registered for the component's class (RegisterClientTooltipComponentFactoriesEvent). */
	static ClientTooltipComponent create(TooltipComponent component) {
		ClientTooltipComponent result = ClientTooltipComponentManager.createClientTooltipComponent(component);
		if(result == null)
			throw new IllegalArgumentException("Unknown TooltipComponent");
		return result;
	}

	int getHeight();

	int getWidth(Font font);

	default void renderText(Font font, int x, int y, Matrix4f pose, MultiBufferSource.BufferSource buffer) {}

	default void renderImage(Font font, int x, int y, GuiGraphics graphics) {}
}
