package velrifen.client.map.menu;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

import velrifen.base.api.TextUtil;

/**
 * One level of a right-click menu: action entries and nested menus, shown in the order they were
 * added. MenuScreen draws it.
 */
public class SubMenuItem implements IMenuItem {
    final Component name;
    final List<IMenuItem> children = new ObjectArrayList<>();
    final Map<String, SubMenuItem> subMenus = new Object2ObjectOpenHashMap<>();

    public SubMenuItem(Component name) {
        this.name = name;
    }

    public SubMenuItem(String langKey) {
        this(TextUtil.translate(langKey));
    }

    /**
     * The menus close after the action ran.
     */
    public void addNode(String langKey, Runnable action) {
        addNode(langKey, action, true);
    }

    /**
     * closeAfter is false for actions that close the menus themselves, for example to open
     * another screen.
     */
    public void addNode(String langKey, Runnable action, boolean closeAfter) {
        this.children.add(new MenuNode(TextUtil.translate(langKey), action, closeAfter));
    }

    /**
     * A menu added again under the same id takes the place of the earlier one.
     */
    public void addSubMenu(String id, SubMenuItem menu) {
        SubMenuItem old = this.subMenus.put(id, menu);
        if (old != null) {
            this.children.set(this.children.indexOf(old), menu);
        } else {
            this.children.add(menu);
        }
    }

    public List<IMenuItem> children() {
        return this.children;
    }

    @Override
    public Component name() {
        return this.name;
    }

    public record MenuNode(Component name, Runnable action, boolean closeAfter) implements IMenuItem {
    }
}
