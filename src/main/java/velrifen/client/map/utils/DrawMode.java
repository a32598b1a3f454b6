/*
 * Defines the map's render modes and builds the list of modes a dimension offers from client
 * config. Surface modes are static constants, and TimeDrawMode splits block and map rendering into
 * day and night variants. CaveDrawMode instances are made on demand, one per 16-block layer. Every
 * mode takes its name, icon, config and folder from its DrawType, and the subclasses add the time
 * or the layer to the name and folder. topDownModes, dayOnly and caves read the config on each
 * call, so a config change shows up on the next call.
 */
package velrifen.client.map.utils;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;

import velrifen.MapConfigs;
import velrifen.client.map.utils.DrawType.CaveType;

public class DrawMode {

	/**
	 * Indices 0-5 double as hashCode for these constants, so each of the six has its own hash.
	 */
	public static final DrawMode BLOCK_DAY = new TimeDrawMode(DrawType.BLOCK, 0, true);
	public static final DrawMode BLOCK_NIGHT = new TimeDrawMode(DrawType.BLOCK, 1, false);
	public static final DrawMode MAP_DAY = new TimeDrawMode(DrawType.MAP_BLOCK, 2, true);
	public static final DrawMode MAP_NIGHT = new TimeDrawMode(DrawType.MAP_BLOCK, 3, false);
	public static final DrawMode BIOME = new DrawMode(DrawType.BIOME, 4);
	public static final DrawMode HEIGHT = new DrawMode(DrawType.HEIGHT, 5);
	
	/**
	 * The order here fixes the order topDownModes returns; DAY_ONLY is the same list without the
	 * two night variants.
	 */
	private static final List<DrawMode> ABOVE_GROUND = ObjectLists.unmodifiable(ObjectArrayList.of(BLOCK_DAY, BLOCK_NIGHT, MAP_DAY, MAP_NIGHT, BIOME, HEIGHT));
	private static final List<DrawMode> DAY_ONLY = ObjectLists.unmodifiable(ObjectArrayList.of(BLOCK_DAY, MAP_DAY, BIOME, HEIGHT));
	
	/**
	 * Maps a type and a day flag to the shared constant; day is ignored for BIOME and HEIGHT,
	 * which have one instance each.
	 */
	public static final DrawMode ofType(DrawType type, boolean day) {
		return switch(type) {
		case BLOCK -> day ? BLOCK_DAY : BLOCK_NIGHT;
		case MAP_BLOCK -> day ? MAP_DAY : MAP_NIGHT;
		case BIOME -> BIOME;
		case HEIGHT -> HEIGHT;
		};
	}
	
	public static CaveDrawMode blockCave(int yLevel) {
		return cave(CaveType.BLOCK, yLevel);
	}
	
	public static CaveDrawMode mapCave(int yLevel) {
		return cave(CaveType.MAP_BLOCK, yLevel);
	}
	
	public static CaveDrawMode biomeCave(int yLevel) {
		return cave(CaveType.BIOME, yLevel);
	}
	
	/**
	 * drawIndex 0, 1 and 2 select BLOCK, MAP_BLOCK and BIOME; any other value throws
	 * IllegalStateException.
	 */
	public static CaveDrawMode cave(int drawIndex, int yLevel) {
		return new CaveDrawMode(CaveDrawMode.index(drawIndex), yLevel);
	}
	
	public static CaveDrawMode cave(CaveType type, int yLevel) {
		return new CaveDrawMode(type, yLevel);
	}
	
	protected final DrawType type;
	protected final int index;
	protected DrawMode(DrawType type, int index) {
		this.type = type;
		this.index = index;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires the exact same class, so a TimeDrawMode never equals a plain DrawMode of the
		// same type.
		return obj instanceof DrawMode draw && draw.getClass() == getClass() && matches(draw);
	}
	
	public HeightConfig config() {
		return type.getConfig();
	}

	public String folder() {
		return type.getFolder();
	}

	public int index() {
		return index;
	}
	
	public boolean isBiome() {
		return type == DrawType.BIOME;
	}
	
	public boolean isBlock() {
		return type == DrawType.BLOCK;
	}
	
	public boolean isMap() {
		return type == DrawType.MAP_BLOCK;
	}

	public boolean hasSky() {
		return false;
	}
	
	public Component getName() {
		return type.getName();
	}

	public ResourceLocation getIcon() {
		return type.getIcon();
	}

	public boolean isAboveGround() {
		return true;
	}
	
	public static boolean isCaveType(DrawMode mode) {
		return mode instanceof CaveDrawMode;
	}
	
	public static boolean isNight(DrawMode mode) {
		return mode instanceof TimeDrawMode time && !time.day;
	}
	
	@Override
	public int hashCode() {
		return index;
	}
	
	@Override
	public String toString() {
		return this.getName().getString();
	}
	
	/**
	 * Compares the DrawType field declared here, even for CaveDrawMode, whose own type field holds
	 * the CaveType.
	 */
	protected boolean matches(DrawMode mode) {
		return mode.type == type;
	}
	
	public static List<DrawMode> topDownModes() {
		List<DrawMode> modes = new ObjectArrayList<>();
		// Copied into a set so each contains check is a hash lookup; a type missing from the
		// config drops all of its modes.
		Set<DrawType> types = new ObjectOpenHashSet<>(MapConfigs.Client.DRAW_MODES.get());
		for(DrawMode mode : ABOVE_GROUND) {
			if(!types.contains(mode.type)) continue;
			// Night variants appear only when night drawing is enabled in config.
			if(isNight(mode) && !MapConfigs.Client.DRAW_NIGHTS.get()) continue;
			modes.add(mode);
		}
		return modes;
	}
	
	public static List<DrawMode> dayOnly() {
		List<DrawMode> modes = new ObjectArrayList<>();
		Set<DrawType> types = new ObjectOpenHashSet<>(MapConfigs.Client.DRAW_MODES.get());
		for(DrawMode mode : DAY_ONLY) {
			if(!types.contains(mode.type)) continue;
			modes.add(mode);
		}
		return modes;
	}
	
	public static List<CaveDrawMode> caves(DimensionType type) {
		List<CaveDrawMode> modes = new ObjectArrayList<>();
		Set<CaveType> types = new ObjectOpenHashSet<>(MapConfigs.Client.DRAW_CAVE_MODES.get());
		// Both values are divided by 16 with flooring shifts: height 384 and minY -64 give 24
		// layers starting at -4, so y runs from -4 to 19.
		int size = type.height() >> 4;
		int start = type.minY() >> 4;
		// For each layer the enabled cave types are added in BLOCK, MAP_BLOCK, BIOME order, so the
		// list is grouped by layer.
		for(int i = 0; i < size; i++) {
			int y = start + i;
			if(types.contains(CaveType.BLOCK))
				modes.add(blockCave(y));
			if(types.contains(CaveType.MAP_BLOCK))
				modes.add(mapCave(y));
			if(types.contains(CaveType.BIOME))
				modes.add(biomeCave(y));
		}
		return modes;
	}
	
	public static List<DrawMode> dimensionModes(DimensionType type) {
		// Surface modes come first, then every cave mode.
		List<DrawMode> modes = new ObjectArrayList<>(topDownModes());
		modes.addAll(caves(type));
		return modes;
	}
	
	public static class CaveDrawMode extends DrawMode {
		/**
		 * Shadows DrawMode.type; this field holds the CaveType, while the inherited one holds its
		 * DrawType.
		 */
		CaveType type;
		int yLevel;
		private CaveDrawMode(CaveType type, int yLevel) {
			// The index is the CaveType ordinal (0, 1 or 2), not the surface index.
			super(type.type(), type.ordinal());
			this.type = type;
			this.yLevel = yLevel;
		}
		
		/**
		 * Returns a new mode one layer lower with no range check; this instance is unchanged.
		 */
		public CaveDrawMode below() {
			return new CaveDrawMode(type, yLevel - 1);
		}
		
		public CaveType get() {
			return this.type;
		}

		@Override
		public Component getName() {
			return super.getName().copy().append(" (Y=" + yLevel + ")");
		}
		
		public int yLevel() {
			return yLevel;
		}
		
		private static CaveType index(int index) {
			return switch(index) {
			case 0 -> CaveType.BLOCK;
			case 1 -> CaveType.MAP_BLOCK;
			case 2 -> CaveType.BIOME;
			default -> throw new IllegalStateException("Index [" + index + "] is not valid");
			};
		}

		@Override
		public String folder() {
			// Example: a map cave mode at layer -4 gives cave/-4/map.
			return "cave/" + yLevel + "/" + super.folder();
		}
		
		@Override
		public boolean isAboveGround() {
			return false;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equality needs the same DrawType and layer, so two separate mapCave(3) instances are
			// equal.
			return obj instanceof CaveDrawMode mode && matches(mode) && mode.yLevel == yLevel;
		}
		
		@Override
		public int hashCode() {
			// Example: MAP_BLOCK at layer -4 gives 10000 - 12 + 1 = 9989; the offset keeps hashes
			// for ordinary layers away from the constants' 0-5.
			return 10000 + yLevel * 3 + index();
		}
	}
	
	public static class TimeDrawMode extends DrawMode {
		/**
		 * The night variants set this to false; isNight reads it.
		 */
		boolean day;
		private TimeDrawMode(DrawType type, int index, boolean day) {
			super(type, index);
			this.day = day;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof TimeDrawMode mode && matches(mode) && mode.day == day;
		}
		
		@Override
		public boolean hasSky() {
			return true;
		}
		
		@Override
		public Component getName() {
			return super.getName().copy().append(day ? " Day" : " Night");
		}

		@Override
		public String folder() {
			// Example: BLOCK_NIGHT gives night/block.
			return (day ? "day" : "night") + "/" + super.folder();
		}
	}
}
