/*
 * Client-only drawing contract, implemented by RenderHelper. init must receive the GuiGraphics
 * before any draw call, and setupCanvasSize sets the canvas width that text alignment is measured
 * against.
 */
package velrifen.base.api;

import carbonconfiglib.gui.base.helpers.Align;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public interface IRenderHelper {

    void init(GuiGraphics graphcis);

    GuiGraphics getGraphics();

    void setupCanvasSize(float width);

    void drawText(float x, float y, Align align, Component text);

    void drawArea(float x, float y, float widht, float height);

    void drawProgressBar(float x, float y, float width, float height, float progress, Component text);

    void drawTexture(float x, float y, float width, float height, float maxU, float maxV);
}
