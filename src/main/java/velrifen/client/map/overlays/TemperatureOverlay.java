/*
 * Tints the map by temperature band, one colour per band, rebuilt on the tick after a change.
 * Toggling the checkbox or calling dataChanged only sets a flag. The next tick clears the GPU
 * buffer and, if the box is checked, sorts temperature values into one greedy mesher per band. It
 * then merges each band into rectangles, writes them as quads and finishes the buffer.
 * renderMapContents draws that buffer, and cleanCaches deletes it.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.VertexCache;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.MapIcons;
import velrifen.client.map.utils.greedy.GreedyMesher;

public class TemperatureOverlay extends MapOverlay {
    /**
     * The band index passed by collectTemperatureInfo picks both the mesher and the colour here,
     * so it must stay below the 14 entries.
     */
    private static final int[] COLORS = new int[] {
            0x800000FF,
            0x800033FF,
            0x800066FF,
            0x803399FF,
            0x8000FFFF,
            0x8033FFCC,
            0x8066FF66,
            0x8099FF33,
            0x80FFFF00,
            0x80FFCC00,
            0x80FF9900,
            0x80FF6600,
            0x80FF3300,
            0x80FF0000
    };
    VertexCache.BufferedVertexCache grid = new VertexCache.BufferedVertexCache(10000, DefaultVertexFormat.POSITION_COLOR);
    PregenIconCheckBox.IconCheckboxState temperature = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.TEMPERATURE).withStateListener(state -> dataChanged());
    boolean dataChanged = false;

    @Override
    public String getName() {
        return "TemperatureOverlay";
    }

    @Override
    public void init() {
        map.iconCheckbox(127, -26, 14, 14, Align.CENTER, Align.END, this.temperature).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.temperatureoverlay.button"));
    }

    @Override
    public void tick() {
        if(!dataChanged) return;
        // The flag is cleared before the checkbox test, so unchecking empties the grid once and
        // later ticks do no work.
        dataChanged = false;
        grid.clear();
        if(!this.temperature.isChecked()) return;
        // Separate meshers keep rectangles from merging cells of different bands.
        GreedyMesher[] result = new GreedyMesher[COLORS.length];
        Arrays.setAll(result, f -> new GreedyMesher());
        GlobalMap.INSTANCE.collectTemperatureInfo((value, index) -> result[index].store(value));

        for(int i = 0; i< COLORS.length; i++) {
            // Copying i gives the lambda an effectively final band index.
            int index = i;
            result[i].mesh((x,y,z,w) -> FullMapScreen.drawQuadArea(null, x, y, z, w, grid, COLORS[index]));
        }
        // The buffer is finished only after every band has written its quads.
        grid.finish(VertexFormat.Mode.QUADS);
    }

    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        if(layer == OverlayLayer.PRE_ELEMENTS && this.temperature.isChecked()) {
            this.grid.draw();
        }
    }

    @Override
    public void dataChanged() {
        this.dataChanged = true;
    }

    @Override
    public void cleanCaches() {
        this.grid.delete();
    }
}
