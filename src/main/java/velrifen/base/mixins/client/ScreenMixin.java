/*
 * Mixin accessor that lets other code call Screen's private renderTooltipInternal with ready-built
 * tooltip components and a mouse position.
 */
package velrifen.base.mixins.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Mixin applies this interface to Screen at runtime, so callers cast a Screen to ScreenMixin to
 * reach the invoker.
 */
@Mixin(Screen.class)
public interface ScreenMixin {

    // Exposes Screen's private tooltip renderer for prebuilt tooltip components
    @Invoker("renderTooltipInternal")
    void renderCustomTooltips(PoseStack stack, List<ClientTooltipComponent> components, int mouseX, int mouseY);

}
