package velrifen.client.map.menu;

import static org.junit.jupiter.api.Assertions.*;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.ClientHooks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TmpMenuScratchTest {
    @TempDir Path dir;
    @Test
    void menu() {
        Minecraft mc = new Minecraft(dir.toFile(), 854, 480);
        Screen base = new Screen(Component.literal("base")) {};
        mc.setScreen(base);
        AtomicInteger ran = new AtomicInteger(), closed = new AtomicInteger();
        SubMenuItem root = new SubMenuItem(Component.empty());
        root.addNode("a.b", ran::incrementAndGet);
        SubMenuItem sub = new SubMenuItem("sub");
        sub.addNode("c.d", () -> ran.addAndGet(10));
        root.addSubMenu("sub", sub);
        ClientHooks.pushGuiLayer(mc, new MenuScreen(root, 10, 10).setCloseCallback(closed::incrementAndGet));
        assertTrue(mc.screen instanceof MenuScreen);
        // click the sub menu row (row 1)
        mc.screen.mouseClicked(12, 10 + 2 + 12 + 3, 0);
        assertTrue(mc.screen instanceof MenuScreen);
        MenuScreen child = (MenuScreen) mc.screen;
        child.mouseClicked(child.x + 2, child.y + 5, 0);
        assertEquals(10, ran.get());
        assertSame(base, mc.screen);
        assertEquals(1, closed.get());
        // click outside closes
        ClientHooks.pushGuiLayer(mc, new MenuScreen(root, 10, 10).setCloseCallback(closed::incrementAndGet));
        mc.screen.mouseClicked(400, 400, 0);
        assertSame(base, mc.screen);
        assertEquals(2, closed.get());
    }
}
