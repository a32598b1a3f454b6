/*
 * Draws content into the screen rectangle spanned by the given start and end corners.
 */
package velrifen.client.biomeView.utils;

import com.mojang.blaze3d.vertex.PoseStack;

public interface IAreaRenderer {
    void renderArea(PoseStack stack, float xStart, float yStart, float xEnd, float yEnd);
}
