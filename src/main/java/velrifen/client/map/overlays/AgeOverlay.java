/*
 * Shows how old chunks are on the map, as translucent colored quads. A checkbox turns the overlay
 * on and off and also shows or hides a slider and a multiplier button. Changes from any of these
 * only set a dirty flag. The next tick() then rebuilds a cached quad buffer from GlobalMap's chunk
 * ages, using two greedy meshers. renderMapContents draws that buffer. While the overlay is on,
 * hovering a chunk adds a tooltip with its age.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.VertexCache;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.base.impl.comp.PregenSlider;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.MapIcons;
import velrifen.client.map.utils.greedy.GreedyMesher;
import velrifen.common.utils.misc.PosMath;

public class AgeOverlay extends MapOverlay {
    
    /**
     * Cycles through the values 0 to 4, which tick() uses as an index into TIME_MULTIPLIER.
     */
    CycleButton.CycleState<Integer> multiplier = new CycleButton.CycleState<Integer>(0, MapOverlay::prefix, 0,1,2,3,4);
    /**
     * Holds the meshed quads. tick() rebuilds it, renderMapContents draws it and cleanCaches frees
     * it.
     */
    VertexCache.BufferedVertexCache grid = new VertexCache.BufferedVertexCache(10000, DefaultVertexFormat.POSITION_COLOR);
    /**
     * The raw slider value runs from 0 to 2000, and the label also shows the name of the current
     * multiplier. Any change only marks the mesh as dirty.
     */
    PregenSlider.SliderState time = new PregenSlider.SliderState(0,0,2000, T -> {
        return TextUtil.translate("gui.chunk_pregen.servermap.overlays.ageoverlay.slider",T, names(multiplier.getValue()));
    }).setListener(T -> dataChanged = true);
    /**
     * Shows or hides both helper widgets to match the checkbox. A widget whose owner is still null
     * is skipped.
     */
    PregenIconCheckBox.IconCheckboxState overlay = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.CHUNK_AGE).withStateListener(T -> {
        if(time.getOwner() != null) time.getOwner().visible = T;
        if(multiplier.getOwner() != null) multiplier.getOwner().visible = T;
        dataChanged = true;
    });
    BasePregenScreen.ToggleRect ageArea = new BasePregenScreen.ToggleRect(0,0,0,0);
    /**
     * Dirty flag read in tick(), so many changes within one tick cause only one rebuild.
     */
    boolean dataChanged  = false;
    @Override
    public String getName() {
        return "ChunkAgeOverlay";
    }
    
    @Override
    public void init() {
        this.map.iconCheckbox(141, -26,14,14, Align.CENTER, Align.END, overlay).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.ageoverlay.button"));
        this.map.slider(85, -42, 98, 14, Align.CENTER, Align.END, time).visible = overlay.isChecked();
        this.map.cycleButton(184, -42, 14, 14, Align.CENTER, Align.END, multiplier, T -> multiplierChanged()).visible = overlay.isChecked();
        // 0xE is 14 and 0x2C is 44, so the area spans centerX+83 to centerX+200 and from height-44
        // to height-14. It must match the panel drawn in renderGuiBackground.
        ageArea = BasePregenScreen.ToggleRect.ofArea(map.centerX()+83, this.map.height - 0xE, map.centerX()+200, this.map.height-0x2C);
        this.map.addBlockingRect(ageArea);
    }
    
    @Override
    public void tick() {
        if(!dataChanged) return;
        dataChanged = false;
        // The buffer is cleared before the checkbox test, so turning the overlay off also drops
        // the old quads.
        this.grid.clear();
        if(!overlay.isChecked()) return;
        GreedyMesher[] mesher = new GreedyMesher[] {new GreedyMesher(),new GreedyMesher()};
        GlobalMap.INSTANCE.collectChunkAges(time.get() * TIME_MULTIPLIER[multiplier.getValue()], (R, I) -> mesher[I].store(R));
        // Merges neighboring chunks into larger rectangles. Both colors have alpha 0x80, about
        // half transparent: mesher 0 is drawn cyan, mesher 1 orange.
        mesher[0].mesh((x,y,z,w) -> FullMapScreen.drawQuadArea(null, x, y, z, w, grid, 0x8000FFFF));
        mesher[1].mesh((x,y,z,w) -> FullMapScreen.drawQuadArea(null, x, y, z, w, grid, 0x80FF8800));
        this.grid.finish(VertexFormat.Mode.QUADS);
    }
    
    private void multiplierChanged() {
        // The slider label includes the multiplier name, so it has to be rebuilt when the
        // multiplier changes.
        time.updateText();
        dataChanged = true;
    }
    
    @Override
    public void dataChanged() {
        dataChanged = true;
    }
    
    @Override
    public void cleanCaches() {
        this.grid.delete();
    }
    
    @Override
    public void renderGuiBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if(overlay.isChecked()) {
            this.ageArea.setActive(true);
            // Uses the same coordinates as ageArea, so the blocking rectangle covers exactly the
            // visible panel.
            this.map.drawSimpleRect(graphics.pose(), map.centerX()+83, this.map.height - 0xE, map.centerX()+200, this.map.height-0x2C, 0xFFC6C6C6, 0xD, false, true);
        } else this.ageArea.setActive(false);
    }
    
    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        if(layer == OverlayLayer.PRE_ELEMENTS && this.overlay.isChecked()) {
            this.grid.draw();
        }
    }
    
    @Override
    public void fetchTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<TooltipCollection> listener) {
        if (!provider.isInsideMap(mouseX, mouseY) || !this.overlay.isChecked()) return;
        long age = GlobalMap.INSTANCE.getChunkAge(PosMath.blockToChunk(provider.worldX(mouseX), provider.worldZ(mouseY)));
        // A negative age means there is no age data for that chunk, so no tooltip is shown.
        if(age < 0) return;
        TooltipCollection collection = new TooltipCollection(TextUtil.translateStyled("Chunk Age", ChatFormatting.BOLD));
        collection.withPriority(100);
        // Each tick is 50 ms. For example, an age of 1200 gives 60000 ms, shown as 00:01:00.
        collection.add(TextUtil.translate("gui.chunk_pregen.servermap.overlays.ageoverlay.age", age, DurationFormatUtils.formatDuration(age*50, "HH:mm:ss")));
        listener.accept(collection);
    }
}
