// Stand-in for JourneyMap's ModPopupMenu: the entries mods add to a map's right-click menu; an entry runs an action on the clicked block or opens a sub list.
package journeymap.api.v2.client.fullscreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

public class ModPopupMenu {
	private final List<Item> items = new ArrayList<>();

	public ModPopupMenu addMenuItem(String label, Consumer<BlockPos> action) {
		this.items.add(new Item(label, action, null));
		return this;
	}

	public ModPopupMenu createSubItemList(String label) {
		ModPopupMenu subMenu = new ModPopupMenu();
		this.items.add(new Item(label, null, subMenu));
		return subMenu;
	}

	public List<Item> getItems() {
		return this.items;
	}

	/** An action entry (subMenu null) or a sub list (action null). */
	public record Item(String label, Consumer<BlockPos> action, ModPopupMenu subMenu) {
	}
}
