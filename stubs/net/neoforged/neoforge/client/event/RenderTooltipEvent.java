// Stand-in for NeoForge's RenderTooltipEvent: posted before a tooltip is drawn, with its components.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's tooltip event, this stub carries no item stack and has no getItemStack.
 */
public abstract class RenderTooltipEvent extends Event {
	protected final GuiGraphics graphics;
	protected final Font font;
	protected final List<ClientTooltipComponent> components;
	protected int x;
	protected int y;

	protected RenderTooltipEvent(GuiGraphics graphics, Font font, int x, int y, List<ClientTooltipComponent> components) {
		this.graphics = graphics;
		this.font = font;
		this.x = x;
		this.y = y;
		this.components = components;
	}

	public GuiGraphics getGraphics() {
		return this.graphics;
	}

	public Font getFont() {
		return this.font;
	}

	public List<ClientTooltipComponent> getComponents() {
		return this.components;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public static class Pre extends RenderTooltipEvent implements ICancellableEvent {
		public Pre(GuiGraphics graphics, Font font, int x, int y, List<ClientTooltipComponent> components) {
			super(graphics, font, x, y, components);
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}
	}
}
