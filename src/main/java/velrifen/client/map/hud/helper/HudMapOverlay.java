/*
 * Defines a render callback that receives its drawing state bundled in OverlayContainer, which
 * carries the graphics context, partial tick time and a rotation value.
 */
package velrifen.client.map.hud.helper;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;

public interface HudMapOverlay {
    void render(OverlayContainer container);

    record OverlayContainer(GuiGraphics graphics, float partialTime, float rotation) {

        public OverlayContainer(GuiGraphics graphics, float partialTime) {
            this(graphics, partialTime, 0.0F);
        }

        public PoseStack pose() {
            return graphics.pose();
        }

        public Matrix4f current() {
            return graphics.pose().last().pose();
        }

        public boolean hasRotation() {
            // Whole turns such as 360 or -720 leave a zero remainder and count as no rotation,
            // while 90 does not.
            return rotation % 360 != 0.0F;
        }

    }
}
