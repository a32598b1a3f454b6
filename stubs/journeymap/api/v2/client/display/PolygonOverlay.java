// Stand-in for JourneyMap's PolygonOverlay: a shape a mod shows on the map of a dimension, with the views and map types it is active in, a label and a mouse listener.
package journeymap.api.v2.client.display;

import java.util.Arrays;
import java.util.EnumSet;

import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PolygonOverlay {
	private final String modId;
	private final ResourceKey<Level> dimension;
	/**
	 * This stub keeps the mod id and shape properties without getters for them, unlike
	 * JourneyMap's PolygonOverlay, which offers both.
	 */
	private final ShapeProperties shapeProperties;
	private final MapPolygon outerArea;
	private final EnumSet<Context.UI> activeUIs = EnumSet.allOf(Context.UI.class);
	private final EnumSet<Context.MapType> activeMapTypes = Context.MapType.all();
	private IOverlayListener overlayListener;
	private String label;

	public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygon outerArea) {
		this.modId = modId;
		this.dimension = dimension;
		this.shapeProperties = shapeProperties;
		this.outerArea = outerArea;
	}

	public void setActiveUIs(Context.UI[] activeUIs) {
		this.activeUIs.clear();
		this.activeUIs.addAll(Arrays.asList(activeUIs));
	}

	public void setActiveMapTypes(EnumSet<Context.MapType> activeMapTypes) {
		this.activeMapTypes.clear();
		this.activeMapTypes.addAll(activeMapTypes);
	}

	public void setOverlayListener(IOverlayListener overlayListener) {
		this.overlayListener = overlayListener;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ResourceKey<Level> getDimension() {
		return this.dimension;
	}

	public MapPolygon getOuterArea() {
		return this.outerArea;
	}

	public EnumSet<Context.UI> getActiveUIs() {
		return this.activeUIs;
	}

	public IOverlayListener getOverlayListener() {
		return this.overlayListener;
	}

	public String getLabel() {
		return this.label;
	}
}
