/*
 * Draws text, bordered panels, textures and progress bars by building quads directly in a
 * Tesselator buffer and uploading them with a shader. init must run before any draw to capture the
 * GuiGraphics and font, and setupCanvasSize supplies the width that drawText aligns against. Each
 * quad is transformed by the GuiGraphics pose at the moment its vertices are added.
 * drawProgressBar reuses the texture helper and drawText.
 */
package velrifen.base.impl;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

import velrifen.base.api.IRenderHelper;

public class RenderHelper implements IRenderHelper {

    /**
     * Equals 1/256 and maps 256-unit texture coordinates into the 0 to 1 UV range, so 128 becomes
     * 0.5.
     */
    public static final float TEXTURE_SCALE = 0.00390625F;
    /**
     * Vanilla boss bar sprites. drawProgressBar stretches the background over the whole bar and
     * crops the progress sprite.
     */
    private static final ResourceLocation BAR_BACKGROUND = ResourceLocation.parse("textures/gui/sprites/boss_bar/pink_background.png");
    private static final ResourceLocation BAR_PROGRESS = ResourceLocation.parse("textures/gui/sprites/boss_bar/pink_progress.png");
    Minecraft mc;
    Font render;
    GuiGraphics graphics;

    /**
     * Canvas width used for drawText's alignment. It stays 0 until setupCanvasSize is called.
     */
    float width;

    @Override
    public void init(GuiGraphics graphcis) {
        mc = Minecraft.getInstance();
        render = mc.font;
        this.graphics = graphcis;
    }

    @Override
    public GuiGraphics getGraphics() {
        return graphics;
    }

    @Override
    public void setupCanvasSize(float width) {
        this.width = width;
    }

    @Override
    public void drawText(float x, float y, Align align, Component text) {
        // Text is drawn at half size. y is multiplied by the inverse scale so the caller's y stays
        // in unscaled units, while x is applied before scaling. The Align offset of the canvas
        // width is subtracted first, and the Align offset of the text width is applied afterwards
        // in scaled space.
        float textScale = 0.5F;
        float invScale = 1/textScale;

        PoseStack stack = graphics.pose();
        stack.pushPose();
        stack.translate(x-align.align(width), 0, 0);
        stack.scale(textScale, textScale, textScale);
        render.drawInBatch(text, align.align(render.width(text)), y * invScale, 0xFFFFFF, true, stack.last().pose(), graphics.bufferSource(), Font.DisplayMode.NORMAL, 0,
                LightTexture.FULL_BRIGHT);
        // Draws the batched text right away, so it keeps its order relative to the directly
        // uploaded quads around it.
        graphics.flush();
        stack.popPose();
    }

    @Override
    public void drawArea(float x, float y, float widht, float height) {
        final Tesselator tes = Tesselator.getInstance();
        // All nine quads go into one buffer and are drawn in a single upload. Example: x 0 and
        // width 10 give minX 4 and maxX 14, so the body spans 1 to 17.
        BufferBuilder buffer = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float minX = 4 + x;
        float maxX = minX + widht;
        float minY = 4 + y;
        float maxY = minY + height;

        // The first five quads form the body plus one-pixel strips above, below, left and right of
        // it. The last four form a one-pixel inner frame along its left, right, top and bottom
        // edges.
        this.fillGradient(minX - 3, minY - 4, maxX + 3, minY - 3,  -267386864, buffer);
        this.fillGradient(minX - 3, maxY + 3, maxX + 3, maxY + 4,  -267386864, buffer);
        this.fillGradient(minX - 3, minY - 3, maxX + 3, maxY + 3,  -267386864, buffer);
        this.fillGradient(minX - 4, minY - 3, minX - 3, maxY + 3,  -267386864, buffer);
        this.fillGradient(maxX + 3, minY - 3, maxX + 4, maxY + 3,  -267386864, buffer);
        this.fillGradient(minX - 3, minY - 3 + 1, minX - 3 + 1, maxY + 3 - 1, 1347420415, buffer);
        this.fillGradient(maxX + 2, minY - 3 + 1, maxX + 3, maxY + 3 - 1, 1347420415, buffer);
        this.fillGradient(minX - 3, minY - 3, maxX + 3, minY - 3 + 1, 1347420415, buffer);
        this.fillGradient(minX - 3, maxY + 2, maxX + 3, maxY + 3, 1344798847, buffer);
        // Blending is enabled so the alpha of each color takes effect. Blend and depth test are
        // both switched off again after the upload.
        GlStateManager._enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        GlStateManager._enableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferUploader.drawWithShader(buffer.build());
        GlStateManager._disableDepthTest();
        GlStateManager._disableBlend();
    }

    @Override
    public void drawTexture(float x, float y, float width, float height, float maxU, float maxV) {
        Tesselator test = Tesselator.getInstance();
        // Draws with whatever texture is already set on shader slot 0. For maxU 0.5 the u span is
        // 128, which scales to 0.5.
        BufferBuilder builder = test.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        PoseStack stack = graphics.pose();
        stack.pushPose();
        // The z shift applies because vertices are transformed by the pose as they are added, so
        // popping before the upload doesn't undo it.
        stack.translate(0, 0, 100);
        drawTexture(x, y, 0, 0, 256 * maxU, 256 * maxV, width, height, builder);
        stack.popPose();
        GlStateManager._enableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        BufferUploader.drawWithShader(builder.build());
        GlStateManager._disableDepthTest();
    }

    @Override
    public void drawProgressBar(float x, float y, float width, float height, float progress, Component text) {
        // Each texture gets its own buffer, which is built and uploaded before the next begin.
        progress = Mth.clamp(progress, 0, 1);
        Tesselator test = Tesselator.getInstance();
        BufferBuilder builder = test.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, BAR_BACKGROUND);
        GlStateManager._enableDepthTest();
        drawTexture(x, y, 0, 0, 256, 256, width, height, builder);
        BufferUploader.drawWithShader(builder.build());

        if(progress > 0) {
            RenderSystem.setShaderTexture(0, BAR_PROGRESS);
            builder = test.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // Both the quad width and its u span scale with progress, so the sprite is cropped
            // rather than squeezed: progress 0.25 on width 100 draws 25 units with u from 0 to
            // 0.25.
            drawTexture(x, y, 0, 0, 256 * progress, 256, width * progress, height, builder);
            BufferUploader.drawWithShader(builder.build());
        }
        GlStateManager._disableDepthTest();
        // The label is drawn after the depth test is off, centered and one unit below the bar's
        // top.
        drawText(x, y + 1, Align.CENTER, text);

    }

    protected void fillGradient(float left, float top, float right, float bottom, int color, BufferBuilder buffer){
        // Despite the name, all four vertices get the same color. The packed int is read as ARGB,
        // with alpha in the top byte.
        float a = (color >> 24 & 255) / 255.0F;
        float r = (color >> 16 & 255) / 255.0F;
        float g = (color >> 8 & 255) / 255.0F;
        float b = (color & 255) / 255.0F;
        Matrix4f stack = graphics.pose().last().pose();
        // Vertices run right-top, left-top, left-bottom, right-bottom at z -10.
        buffer.addVertex(stack, right, top, -10).setColor(r, g, b, a);
        buffer.addVertex(stack, left, top, -10).setColor(r, g, b, a);
        buffer.addVertex(stack, left, bottom, -10).setColor(r, g, b, a);
        buffer.addVertex(stack, right, bottom, -10).setColor(r, g, b, a);
    }

    /**
     * u, v, uWidth and vHeight are in 256-unit texture space and are scaled by TEXTURE_SCALE. The
     * quad runs bottom-left, bottom-right, top-right, top-left at z 0. It only adds vertices; the
     * caller begins the buffer, binds the texture and uploads.
     */
    public void drawTexture(float x, float y, float u, float v, float uWidth, float vHeight, float width, float height, BufferBuilder builder) {
        float uScale = TEXTURE_SCALE;
        float vScale = TEXTURE_SCALE;
        Matrix4f stack = graphics.pose().last().pose();
        builder.addVertex(stack, x, y + height, 0).setUv(u * uScale, (v + vHeight) * vScale);
        builder.addVertex(stack, x + width, y + height, 0).setUv((u + uWidth) * uScale, (v + vHeight) * vScale);
        builder.addVertex(stack, x + width, y, 0).setUv((u + uWidth) * uScale, v * vScale);
        builder.addVertex(stack, x, y, 0).setUv(u * uScale, v * vScale);
    }

}
