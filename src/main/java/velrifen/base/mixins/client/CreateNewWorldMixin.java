/*
 * Client-only accessor exposing CreateWorldScreen internals: the screen to return to, its tab
 * navigation bar, and the temporary data pack directory path.
 */
package velrifen.base.mixins.client;

import java.nio.file.Path;

import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@OnlyIn(Dist.CLIENT)
@Mixin(value = CreateWorldScreen.class,remap = false)
public interface CreateNewWorldMixin {

    @Accessor("lastScreen")
    Screen getParentScreen();


    @Accessor("tabNavigationBar")
    TabNavigationBar getNavBar();

    /**
     * No setter is declared, so the directory path can be inspected but not replaced.
     */
    @Accessor(value = "tempDataPackDir")
    Path getTempPath();
}
