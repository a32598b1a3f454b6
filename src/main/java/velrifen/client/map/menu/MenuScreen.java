package velrifen.client.map.menu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.ClientHooks;

/**
 * A right-click menu, pushed as a layer over the current screen at the given position. A row of a
 * nested menu opens that menu as a further layer beside the row. A click outside the menu closes
 * it.
 */
public class MenuScreen extends Screen {
    static final int ROW_HEIGHT = 12;

    SubMenuItem root;
    int x;
    int y;
    int menuWidth;
    int menuHeight;
    Runnable closeCallback;

    public MenuScreen(SubMenuItem root, int x, int y) {
        super(root.name());
        this.root = root;
        this.x = x;
        this.y = y;
    }

    /**
     * Runs once the menu is closed, however it was closed.
     */
    public MenuScreen setCloseCallback(Runnable callback) {
        this.closeCallback = callback;
        return this;
    }

    /**
     * Closes every menu layer on top of the screen stack, and nothing below them.
     */
    public static void popAllMenus() {
        Minecraft mc = Minecraft.getInstance();
        while (mc.screen instanceof MenuScreen) {
            ClientHooks.popGuiLayer(mc);
        }
    }

    @Override
    protected void init() {
        this.menuWidth = 0;
        for (IMenuItem item : this.root.children()) {
            this.menuWidth = Math.max(this.menuWidth, this.font.width(item.name()));
        }
        // Room for the padding and the arrow of nested menus.
        this.menuWidth += 16;
        this.menuHeight = this.root.children().size() * ROW_HEIGHT + 4;
        // The menu is moved back inside the screen when it would reach past an edge.
        this.x = Math.max(0, Math.min(this.x, this.width - this.menuWidth));
        this.y = Math.max(0, Math.min(this.y, this.height - this.menuHeight));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        List<IMenuItem> items = this.root.children();
        int hovered = rowAt(mouseX, mouseY);
        graphics.fill(this.x, this.y, this.x + this.menuWidth, this.y + this.menuHeight, 0xE0101010);
        for (int i = 0; i < items.size(); i++) {
            int rowY = this.y + 2 + i * ROW_HEIGHT;
            if (i == hovered) {
                graphics.fill(this.x + 1, rowY, this.x + this.menuWidth - 1, rowY + ROW_HEIGHT, 0x60FFFFFF);
            }
            graphics.drawString(this.font, items.get(i).name(), this.x + 4, rowY + 2, 0xFFFFFF);
            if (items.get(i) instanceof SubMenuItem) {
                graphics.drawString(this.font, ">", this.x + this.menuWidth - 8, rowY + 2, 0xFFFFFF);
            }
        }
    }

    /**
     * The row under the mouse, or -1 outside the rows.
     */
    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < this.x || mouseX >= this.x + this.menuWidth || mouseY < this.y + 2) {
            return -1;
        }
        int row = (int) ((mouseY - this.y - 2) / ROW_HEIGHT);
        return row < this.root.children().size() ? row : -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0) {
            this.onClose();
            return true;
        }
        IMenuItem item = this.root.children().get(row);
        if (item instanceof SubMenuItem menu) {
            ClientHooks.pushGuiLayer(this.minecraft, new MenuScreen(menu, this.x + this.menuWidth, this.y + 2 + row * ROW_HEIGHT));
        } else if (item instanceof SubMenuItem.MenuNode node) {
            node.action().run();
            if (node.closeAfter()) {
                popAllMenus();
            }
        }
        return true;
    }

    @Override
    public void onClose() {
        ClientHooks.popGuiLayer(this.minecraft);
    }

    @Override
    public void removed() {
        if (this.closeCallback != null) {
            this.closeCallback.run();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
