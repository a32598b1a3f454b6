/*
 * Draws the cloud texture over the visible map regions as a translucent layer that drifts over
 * time. It is drawn only in the background layer, only while its checkbox is ticked, and only for
 * zoom levels that show at most 8 regions across. Each region gets one textured quad whose texture
 * coordinates follow world position plus a time-based shift. The shader color is set to 30% alpha
 * for the draw and then reset.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.LongList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.MapIcons;

public class CloudOverlay extends MapOverlay {
    
    PregenIconCheckBox.IconCheckboxState cloud = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.CLOUDS);
    @Override
    public String getName() {
        return "CloudOverlay";
    }
    
    @Override
    public void init() {
        this.map.iconCheckbox(99, -26,14,14, Align.CENTER, Align.END, cloud).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.cloudoverlay.button"));
    }
    
    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        if(layer != OverlayLayer.BACKGROUND) return;
        if(!cloud.isChecked()) return;
        // Both the view provider and the current map dimension must report a sky. The current
        // dimension is checked on the next line.
        if (area.regionWidth() > 8 || !provider.hasSky()) return;
        if(!GlobalMap.INSTANCE.current().hasSky()) return;
        Tesselator tes = Tesselator.getInstance();
        BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        
        // Adding partialTicks to the tick count keeps the drift smooth between ticks.
        float base = provider.getTick() + partialTicks;
        // The drift is base/64 plus a sine wobble, divided by 1024. For example, at base 64:
        // 128·sin²(0.125)·cos(0.125) ≈ 1.974, plus 1 gives 2.974, divided by 1024 gives ≈0.0029.
        float xOffset = (128.0F * Mth.sin(base / 512.0F) * Mth.cos(base / 512.0F) * Mth.sin(base / 512.0F) + base / 64.0F) / 4.0F / 256.0F;
        // Mth.floor(0.33F) is 0, so zOffset is 0 and the clouds never drift along z.
        float zOffset = (float) Mth.floor(0.33F) / 256.0F;
        // Each region quad is 512 units wide. Dividing by 256 gives a texture-coordinate span of 2
        // per region edge.
        float cloudScale = 512.0F;
        
        LongList list = area.iterateRegions();
        for(int i = 0, m = list.size(); i < m; i++) {
            long pos = list.getLong(i);
            float xPos = ChunkPos.getX(pos) * cloudScale, zPos = ChunkPos.getZ(pos) * cloudScale;
            // Corners run from (x, z+512) to (x+512, z+512), then (x+512, z), then (x, z),
            // matching the QUADS mode opened above.
            builder.addVertex(xPos, zPos + cloudScale, 0).setUv(xPos / 256.0F + xOffset, (zPos + cloudScale) / 256.0F + zOffset);
            builder.addVertex(xPos + cloudScale, zPos + cloudScale, 0).setUv((xPos+cloudScale) / 256.0F + xOffset, (zPos + cloudScale) / 256.0F + zOffset);
            builder.addVertex(xPos + cloudScale, zPos, 0).setUv((xPos+cloudScale) / 256.0F + xOffset, zPos / 256.0F + zOffset);
            builder.addVertex(xPos, zPos, 0).setUv(xPos / 256.0F + xOffset, zPos / 256.0F + zOffset);
        }
        
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, ResourceLocation.tryParse("textures/environment/clouds.png"));
        GlStateManager._enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Every vertex is drawn at 30% opacity through the shader color. The color is reset right
        // after the draw so later rendering is not faded.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.3F);
        BasePregenScreen.drawWithShader(builder);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
}
