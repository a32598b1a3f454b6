/*
 * Exposes a single text component naming a menu entry.
 */
package velrifen.client.map.menu;

import net.minecraft.network.chat.Component;

public interface IMenuItem {
    Component name();
}
