/*
 * Invoker that calls GuiGraphics' renderTooltipInternal directly, so a prepared list of client
 * tooltip components can be drawn at a given start position with a chosen positioner.
 */
package velrifen.base.mixins.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = GuiGraphics.class,remap = false)
public interface GraphicsMixin {

    @Invoker("renderTooltipInternal")
    void renderCustomTooltips(Font font, List<ClientTooltipComponent> components, int startX, int startY, ClientTooltipPositioner positioner);

}
