/*
 * Draws a quad over each slime chunk in the viewed map area, shown or hidden by an icon checkbox.
 * gridChanged rebuilds the vertex cache from GlobalMap's slime chunk list each time the view
 * moves, whether or not the box is checked. renderMapContents then only copies the cached quads
 * into the shared bulk builder during the pre-elements layer.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import it.unimi.dsi.fastutil.longs.LongList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.VertexCache;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.MapIcons;

public class SlimeChunkOverlay extends MapOverlay {
    PregenIconCheckBox.IconCheckboxState drawSlimeChunks = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.SLIME_CHUNKS);
    VertexCache slimeChunks = new VertexCache(10000, DefaultVertexFormat.POSITION_COLOR);

    @Override
    public String getName() {
        return "SlimeOverlay";
    }

    @Override
    public void init() {
        map.iconCheckbox(85, -26, 14, 14, Align.CENTER, Align.END, this.drawSlimeChunks).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.slimeoverlay.button"));
    }

    @Override
    public void gridChanged(GlobalMap.ViewedArea area) {
        this.slimeChunks.clear();
        // Views 30 or more regions wide add no quads, so the cache stays empty and nothing is
        // drawn.
        if(area.regionWidth()<30) {
            LongList list = GlobalMap.INSTANCE.getSlimeChunks(area);
            for (int i = 0, size = list.size(); i < size; i++) {
                long slimePos = list.getLong(i);
                int x = ChunkPos.getX(slimePos);
                int z = ChunkPos.getZ(slimePos);
                // Chunk coordinates times 16 give block corners, so chunk (2, -1) becomes the
                // square from (32, -16) to (48, 0).
                FullMapScreen.drawQuadArea(null, x * 16, z * 16, (x * 16) + 16, (z * 16) + 16, this.slimeChunks, 0x8000FFFF);
            }
        }
    }

    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        // The cache is filled even while unchecked, so ticking the box shows quads at once without
        // waiting for the view to change.
        if(layer == OverlayLayer.PRE_ELEMENTS && this.drawSlimeChunks.isChecked()) {
            this.slimeChunks.putIntoBuffer(bulkBuilder);
        }
    }
}
