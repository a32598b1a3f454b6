// Stand-in for JourneyMap's waypoint editor: shows the waypoint it is given; Save keeps it in JourneyMap's waypoint store, Cancel drops it.
package journeymap.client.ui.waypoint;

import journeymap.client.waypoint.ClientWaypointImpl;
import journeymap.client.waypoint.WaypointStore;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Shows the waypoint's name, position and dimension as fixed text only; JourneyMap's editor
 * instead offers fields to change them before saving.
 */
public class WaypointEditor extends Screen {
	private final ClientWaypointImpl waypoint;

	public WaypointEditor(ClientWaypointImpl waypoint, boolean isNew) {
		super(Component.literal(isNew ? "Add Waypoint" : "Edit Waypoint"));
		this.waypoint = waypoint;
	}

	@Override
	protected void init() {
		this.addRenderableWidget(Button.builder(Component.literal("Save"), button -> {
			WaypointStore.INSTANCE.save(this.waypoint);
			this.onClose();
		}).bounds(this.width / 2 - 102, this.height - 30, 100, 20).build());
		this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose()).bounds(this.width / 2 + 2, this.height - 30, 100, 20).build());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		BlockPos pos = this.waypoint.getBlockPos();
		graphics.drawString(this.font, this.waypoint.getName(), 20, 20, 0xFFFFFF);
		graphics.drawString(this.font, "x: " + pos.getX() + ", y: " + pos.getY() + ", z: " + pos.getZ(), 20, 32, 0xFFFFFF);
		graphics.drawString(this.font, this.waypoint.getPrimaryDimension(), 20, 44, 0xFFFFFF);
	}
}
