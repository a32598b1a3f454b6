/*
 * Holds icon constants created once at class load. Every IconPair is cut from one sheet through
 * the library's horizontal or vertical activity-icon helper, and LAYER_ICON is a separate texture.
 */
package velrifen.client.map.utils;

import carbonconfiglib.gui.base.helpers.Icon;

import net.minecraft.resources.ResourceLocation;

public class MapIcons {
	/**
	 * The two numbers are passed as-is to IconSheet with the texture location, and every pair
	 * below reads from this one instance.
	 */
	public static final Icon.IconSheet ICONS = new Icon.IconSheet(ResourceLocation.fromNamespaceAndPath("chunkpregen", "textures/gui/server_map_icons.png"), 112, 128);
	/**
	 * GRID and SLIME_CHUNKS share their first two arguments and differ only in the third; the same
	 * pattern links ENTITY with ENTITY_DIRECTIONS and REGION_ENTITIES with REGION_TILES.
	 */
	public static final Icon.IconPair GRID = ICONS.horizontalActivityIcon(32, 48, 0);
	public static final Icon.IconPair SLIME_CHUNKS = ICONS.horizontalActivityIcon(32, 48, 16);
	public static final Icon.IconPair ENTITY = ICONS.horizontalActivityIcon(0, 16, 16);
	public static final Icon.IconPair ENTITY_DIRECTIONS = ICONS.horizontalActivityIcon(0, 16, 0);
	public static final Icon.IconPair UNLOADED_ENTITIES = ICONS.verticalActivityIcon(96, 0, 16);
	public static final Icon.IconPair PETS = ICONS.verticalActivityIcon(96, 32, 48);
	public static final Icon.IconPair WAYPOINTS = ICONS.verticalActivityIcon(96, 64, 80);
	public static final Icon.IconPair REGION_ENTITIES = ICONS.horizontalActivityIcon(0, 16, 112);
	public static final Icon.IconPair REGION_TILES = ICONS.horizontalActivityIcon(32, 48, 112);
	public static final Icon.IconPair ZOOM = ICONS.verticalActivityIcon(96, 96, 112);
	public static final Icon.IconPair STRUCTURES = ICONS.horizontalActivityIcon(0, 32, 32);
	public static final Icon.IconPair STRUCTURE_SPAM = ICONS.horizontalActivityIcon(0, 32, 80);
	public static final Icon.IconPair STATS = ICONS.horizontalActivityIcon(0, 16, 64);
	public static final Icon.IconPair PLAYER = ICONS.horizontalActivityIcon(36, 52, 68);
	
	/**
	 * CLOUDS, PROFILER and TEMPERATURE share the first argument 64, while RAIN and the two
	 * CHUNKS_LOADED pairs share 80.
	 */
	public static final Icon.IconPair CLOUDS = ICONS.verticalActivityIcon(64, 0, 16);
	public static final Icon.IconPair PROFILER = ICONS.verticalActivityIcon(64, 32, 48);
	public static final Icon.IconPair TEMPERATURE = ICONS.verticalActivityIcon(64, 64, 80);
	public static final Icon.IconPair RAIN = ICONS.verticalActivityIcon(80, 0, 16);
	public static final Icon.IconPair CHUNKS_LOADED = ICONS.verticalActivityIcon(80, 32, 48);
	public static final Icon.IconPair CHUNKS_LOADED_ADV = ICONS.verticalActivityIcon(80, 64, 80);
	public static final Icon.IconPair CHUNK_AGE = ICONS.horizontalActivityIcon(64, 80, 96);
	
	/**
	 * Loaded from its own texture rather than from the sheet, so it is a plain ResourceLocation
	 * and not an IconPair.
	 */
	public static final ResourceLocation LAYER_ICON = ResourceLocation.fromNamespaceAndPath("chunkpregen", "textures/server_map/gui/layer.png");
}
