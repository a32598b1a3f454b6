// Stand-in for Minecraft's MapColor: the map colour ids of blocks (the handful of colours the stand-in blocks use).
package net.minecraft.world.level.material;

/**
 * Only eight colours are registered into the 64-slot table, so every other id from 0 to 63 gives
 * NONE in this stub.
 */
public class MapColor {
	private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
	public static final MapColor NONE = new MapColor(0, 0);
	public static final MapColor GRASS = new MapColor(1, 0x7DAF3A);
	public static final MapColor SAND = new MapColor(2, 0xF5EDAF);
	public static final MapColor WATER = new MapColor(12, 0x3F3FFC);
	public static final MapColor DIRT = new MapColor(10, 0x976D4D);
	public static final MapColor STONE = new MapColor(11, 0x707070);
	public static final MapColor NETHER = new MapColor(35, 0x700200);
	public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);
	public final int id;
	public final int col;

	private MapColor(int id, int col) {
		this.id = id;
		this.col = col;
		MATERIAL_COLORS[id] = this;
	}

	public static MapColor byId(int id) {
		MapColor color = id >= 0 && id < MATERIAL_COLORS.length ? MATERIAL_COLORS[id] : null;
		return color == null ? NONE : color;
	}

	/** The colour scaled by the brightness, as ABGR the way map textures store it. */
	public int calculateRGBColor(Brightness brightness) {
		if (this == NONE) return 0;
		int modifier = brightness.modifier;
		int red = (this.col >> 16 & 255) * modifier / 255;
		int green = (this.col >> 8 & 255) * modifier / 255;
		int blue = (this.col & 255) * modifier / 255;
		return 0xFF000000 | blue << 16 | green << 8 | red;
	}

	public enum Brightness {
		LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

		public final int id;
		public final int modifier;

		Brightness(int id, int modifier) {
			this.id = id;
			this.modifier = modifier;
		}

		public static Brightness byId(int id) {
			return values()[id & 3];
		}
	}
}
