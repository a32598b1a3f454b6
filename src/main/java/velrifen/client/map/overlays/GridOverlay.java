/*
 * Draws an optional grid over the map and, when enabled, X and Z coordinate labels at stepped
 * region corners. Three checkboxes control it, and each change is written to client config and
 * saved. gridChanged rebuilds a cached vertex set when the viewed area changes, and
 * renderMapContents replays that cache every frame into the shared bulk builder. Label backgrounds
 * are drawn in the PRE_ELEMENTS pass and their text in the LAST_ELEMENTS pass, both from the same
 * region list and transforms, so each text lands on its box. renderGuiBackground shows the two
 * sub-checkboxes and their panel only while button-box index 0 is current.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.longs.LongList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4fStack;

import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.VertexCache;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.MapIcons;

public class GridOverlay extends MapOverlay{
    public static final String OVERLAY_ID = "GridOverlay";
    /**
     * Master toggle. The listener asks the provider to redraw the grid, then writes and saves the
     * config, so a change is both shown and remembered.
     */
    PregenIconCheckBox.IconCheckboxState drawGrid = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_CHUNK_GRID.get(), MapIcons.GRID).withStateListener((b) -> {
        this.provider.redrawGrid();
        MapConfigs.Client.SHOW_CHUNK_GRID.set(b);
        MapConfigs.Client.save();
    });
    /**
     * When checked, gridChanged passes false as the second iterateGrid argument even if bit 0b10
     * of the grid mode is set.
     */
    PregenIconCheckBox.IconCheckboxState forceChunks = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_ONLY_CHUNK_GRID.get(), MapIcons.GRID).withStateListener((b) -> {
        this.provider.redrawGrid();
        MapConfigs.Client.SHOW_ONLY_CHUNK_GRID.set(b);
        MapConfigs.Client.save();
    });
    PregenIconCheckBox.IconCheckboxState gridPos = new PregenIconCheckBox.IconCheckboxState(MapConfigs.Client.SHOW_REGION_POSITIONS.get(), MapIcons.PROFILER).withStateListener(MapConfigs.Client.save(MapConfigs.Client.SHOW_REGION_POSITIONS));
    /**
     * Keeps the grid quads between viewport changes so they are not rebuilt every frame.
     */
    VertexCache grid = new VertexCache(10000, DefaultVertexFormat.POSITION_COLOR);
    /**
     * Placeholder that init replaces with the registered blocking area; renderGuiBackground
     * activates it only while the sub-checkbox panel is shown.
     */
    BasePregenScreen.ToggleRect rect = new BasePregenScreen.ToggleRect(0,0,0,0);

    @Override
    public String getName(){
        return OVERLAY_ID;
    }

    public boolean isEnabled(){
        return this.drawGrid.isChecked();
    }

    public boolean isDrawingPos(){
        return this.gridPos.isChecked();
    }

    @Override
    public void init(){
        // The three checkboxes stack 14 pixels apart (y 11, 25, 39). The lower two start hidden
        // unless index 0 is already current, and renderGuiBackground keeps their visibility in
        // sync afterwards.
        this.map.iconCheckbox(13,11,14,14, Align.CENTER,Align.START,this.drawGrid).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.gridoverlay.button"));
        this.map.iconCheckbox(13,25,14,14,Align.CENTER,Align.START,this.forceChunks).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.gridoverlay.chunkonly")).visible = this.map.getButtonBox().isCurrentIndex(0);
        this.map.iconCheckbox(13,39,14,14,Align.CENTER,Align.START,this.gridPos).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.gridoverlay.positions")).visible = this.map.getButtonBox().isCurrentIndex(0);
        // Covers the same centerX+10..centerX+30 by 28..56 area that renderGuiBackground paints as
        // the panel, so clicks there can be blocked while it is visible.
        this.map.addBlockingRect(rect = BasePregenScreen.ToggleRect.ofArea(map.centerX()+10,28,map.centerX()+30,56));
    }

    @Override
    public void gridChanged(GlobalMap.ViewedArea area){
        // Cleared before the checks, so turning the grid off or selecting mode 0 leaves nothing
        // for renderMapContents to replay.
        this.grid.clear();
        if(!this.drawGrid.isChecked())
            return;
        int type = this.provider.gridMode();
        if(type == 0)
            return;
        // Grid scale is capped at 2 before iterating, and each emitted cell becomes a translucent
        // quad in the cache, using the same colour as the label backgrounds.
        area.iterateGrid(Math.min(2,this.provider.gridScale()),(type & 0b10) != 0 && !this.forceChunks.isChecked(),((minX,minZ,maxX,maxZ) -> FullMapScreen.drawQuadArea(null, minX,minZ,maxX,maxZ,this.grid,0x73_00_00_00)));

    }

    @Override
    public void renderGuiBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks){
        FullMapScreen.IndexedBox box = this.map.getButtonBox();
        // Index 0 is only set here, on hover, so the panel stays open after the mouse leaves until
        // something else changes the current index.
        if(this.drawGrid.isHovered(mouseX,mouseY))
            box.setCurrentIndex(0);
        boolean hovered = box.isCurrentIndex(0);
        // Checked for null because a checkbox state may not yet be bound to a widget.
        if(this.forceChunks.getOwner() != null)
            this.forceChunks.getOwner().visible = hovered;
        if(this.gridPos.getOwner() != null)
            this.gridPos.getOwner().visible = hovered;
        if(hovered){
            this.map.drawSimpleRect(graphics.pose(),map.centerX()+10,28,map.centerX()+30,56, 0xFFC6C6C6,10,false,false);
            this.map.drawSimpleRect(graphics.pose(),map.centerX()+11,36,map.centerX()+11,56,0xFFC6C6C6,4,false,false);
        }
        this.rect.setActive(hovered);
    }

    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack matrixStack, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks){
        if(!this.drawGrid.isChecked() || map == null)
            return;
        if(layer == OverlayLayer.PRE_ELEMENTS){
            // Grid quads are replayed before the label check, so the grid stays visible even when
            // position labels are off.
            this.grid.putIntoBuffer(this.bulkBuilder);
            if(!this.gridPos.isChecked())
                return;
            // Labels are skipped below a map scale of 0.035, and the LAST_ELEMENTS pass uses the
            // same threshold so no text appears without its box.
            if(this.provider.mapScale() >= 0.035f){
                PoseStack stack = graphics.pose();
                float extraScale = this.provider.regionScale();
                // The LAST_ELEMENTS pass fetches the list again with the same step of 2, which
                // keeps the text aligned with these boxes. Region indices times 512 give block
                // coordinates; for example, region x = -3 gives minX = -1536.
                LongList list = area.iterateSteppedRegions(2);
                for(int i = 0, m = list.size();i < m;i++) {
                    long pos = list.getLong(i);
                    float minX = ChunkPos.getX(pos) * 512f;
                    float minZ = ChunkPos.getZ(pos) * 512f;
                    // Box width is the rendered text width plus 1.5, matching the 1.5 inset
                    // applied to the text in the later pass.
                    float topWidth = this.map.font().width(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.x", (int) minX)) + 1.5f;
                    float bottomWidth = this.map.font().width(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.z", (int) minZ)) + 1.5f;
                    stack.pushPose();
                    stack.translate(minX, minZ, 0);
                    // Scaling after the translate keeps the region corner fixed while regionScale
                    // sizes the 10-unit-high boxes.
                    stack.scale(extraScale, extraScale, 1f);
                    FullMapScreen.drawQuadArea(stack, 0, 0, topWidth, 10, bulkBuilder, 0x73_00_00_00);
                    // The second box sits 10 units below the first and holds the Z label.
                    stack.translate(0, 10, 0);
                    FullMapScreen.drawQuadArea(stack, 0, 0, bottomWidth, 10, bulkBuilder, 0x73_00_00_00);
                    stack.popPose();
                }
            }
        }else if(layer == OverlayLayer.LAST_ELEMENTS){
            if(this.provider.mapScale() >= 0.035f) {
                if(!this.gridPos.isChecked())
                    return;
                PoseStack stack = graphics.pose();
                float extraScale = this.provider.regionScale();
                LongList list = area.iterateSteppedRegions(2);
                for(int i = 0, m = list.size();i < m;i++) {
                    long pos = list.getLong(i);
                    float minX = ChunkPos.getX(pos) * 512f;
                    float minZ = ChunkPos.getZ(pos) * 512f;
                    stack.pushPose();
                    stack.translate(minX, minZ, 0);
                    stack.scale(extraScale, extraScale, 1f);
                    // The 1.5 inset places the text inside the boxes drawn earlier, whose widths
                    // include that extra 1.5.
                    stack.translate(1.5f, 1.5f, 0);
                    this.map.drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.x", (int) minX), 0, 0, Align.START, -1);
                    stack.translate(0, 10, 0);
                    this.map.drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.z", (int) minZ), 0, 0, Align.START, -1);
                    stack.popPose();
                }
            }
        }
    }
}
