// Stand-in for JourneyMap's fullscreen map (no map is drawn): a top-down view of the player's dimension centred where the player stood when it opened,
// one block per GUI pixel. A click goes first to the shown overlays under the mouse; a right click that they leave opens the popup menu of the
// block under the mouse, its entries shown as buttons (a sub list opens on click, an action runs on that block).
package journeymap.client.ui.fullscreen;

import java.awt.geom.Point2D;

import journeymap.api.client.impl.ClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import journeymap.client.data.DataCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class Fullscreen extends Screen {
	private final BlockPos center;
	private double mouseX;
	private double mouseY;
	private BlockPos menuPos;

	public Fullscreen() {
		super(Component.literal("JourneyMap"));
		Minecraft minecraft = Minecraft.getInstance();
		this.center = minecraft.player == null ? BlockPos.ZERO : minecraft.player.blockPosition();
	}

	public BlockPos getBlockAtMouse() {
		return new BlockPos(this.center.getX() + Mth.floor(this.mouseX - this.width / 2.0), this.center.getY(), this.center.getZ() + Mth.floor(this.mouseY - this.height / 2.0));
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		this.mouseX = mouseX;
		this.mouseY = mouseY;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		this.mouseMoved(mouseX, mouseY);
		if (super.mouseClicked(mouseX, mouseY, button)) return true;
		this.clearWidgets();
		BlockPos pos = this.getBlockAtMouse();
		UIState state = new UIState(Context.UI.Fullscreen, this.minecraft.level == null ? null : this.minecraft.level.dimension());
		for (PolygonOverlay overlay : ClientAPI.INSTANCE.getShown()) {
			IOverlayListener listener = overlay.getOverlayListener();
			if (listener == null || !overlay.getActiveUIs().contains(Context.UI.Fullscreen) || !overlay.getDimension().equals(state.dimension) || !DataCache.INSTANCE.isInPolygon(overlay, pos)) continue;
			if (!listener.onMouseClick(state, new Point2D.Double(mouseX, mouseY), pos, button, false)) return true;
		}
		if (button == 1) {
			this.menuPos = pos;
			this.showMenu(FullscreenEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.invoke(new PopupMenuEvent.FullscreenPopupMenuEvent(new ModPopupMenu())).getPopupMenu());
		}
		return true;
	}

	private void showMenu(ModPopupMenu menu) {
		this.clearWidgets();
		int y = (int) this.mouseY;
		for (ModPopupMenu.Item item : menu.getItems()) {
			this.addRenderableWidget(Button.builder(Component.literal(item.label()), button -> {
				if (item.subMenu() != null) {
					this.showMenu(item.subMenu());
				} else {
					this.clearWidgets();
					item.action().accept(this.menuPos);
				}
			}).bounds((int) this.mouseX, y, 120, 20).build());
			y += 20;
		}
	}
}
