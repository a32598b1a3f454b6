/*
 * Shades map areas by precipitation type while the rain toggle is on. The checkbox listener and
 * dataChanged only set a flag, and the next tick rebuilds the vertex buffer. That rebuild feeds
 * GlobalMap's weather data into one GreedyMesher per type and turns each mesher's rectangles into
 * quads in that type's colour. Rendering draws the buffer in the pre-elements layer, under other
 * map elements.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.biome.Biome;

import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.VertexCache;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.MapIcons;
import velrifen.client.map.utils.greedy.GreedyMesher;

public class WeatherOverlay extends MapOverlay{

    VertexCache.BufferedVertexCache grid = new VertexCache.BufferedVertexCache(10000, DefaultVertexFormat.POSITION_COLOR);
    /**
     * Toggling also marks the data changed, so switching off clears the shading on the next tick.
     */
    PregenIconCheckBox.IconCheckboxState weather = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.RAIN).withStateListener(p -> dataChanged());
    boolean dataChanged = false;

    @Override
    public String getName() {
        return "WeatherOverlay";
    }

    @Override
    public void init() {
        map.iconCheckbox(113, -26,14, 14, Align.CENTER, Align.END, weather).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.weatheroverlay.button"));
    }

    @Override
    public void tick() {
        if(!dataChanged)
            return;
        dataChanged = false;
        grid.clear();
        // The grid is cleared before this check, so unchecking leaves no stale shading behind.
        if(!weather.isChecked()){
            return;
        }
        // one mesher per precipitation type, keyed by its ordinal
        Int2ObjectMap<GreedyMesher> meshers = new Int2ObjectOpenHashMap<>();
        GlobalMap.INSTANCE.collectWeatherInfo((data, type) -> meshers.computeIfAbsent(type, p-> new GreedyMesher()).store(data));
        // Walks the types in enum order, so the draw order is fixed and later types are drawn over
        // earlier ones.
        for(Biome.Precipitation value : Biome.Precipitation.values()){
            GreedyMesher mesher = meshers.get(value.ordinal());
            if(mesher != null){
                mesher.mesh((x,y, z, w) -> FullMapScreen.drawQuadArea(null, x, y, z, w, grid, getWeatherColor(value)));
            }
        }
        grid.finish(VertexFormat.Mode.QUADS);
    }

    @Override
    public void renderMapContents(GuiGraphics gfx, Matrix4fStack matrix4fStack, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseZ, float partialTicks) {
        if(layer == OverlayLayer.PRE_ELEMENTS && weather.isChecked()) {
            grid.draw();
        }
    }

    private int getWeatherColor(Biome.Precipitation value) {
        return switch (value){
            // All colours have alpha 0x80, so the shading is half transparent; default covers
            // every type except rain and snow.
            case RAIN -> 0x800A52A6;
            case SNOW -> 0x80F8F8F8;
            default -> 0x80909090;
        };
    }

    @Override
    public void dataChanged() {
        this.dataChanged = true;
    }

    @Override
    public void cleanCaches() {
        // Frees the buffered grid; tick refills it on the next data change.
        this.grid.delete();
    }
}
