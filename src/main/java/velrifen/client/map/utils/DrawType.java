/*
 * Lists what a map can show and gives each kind a height setting, a folder name, an icon texture
 * and a translated label, all built once in the constructor; CaveType lists the kinds that also
 * exist for cave layers, each linked to its DrawType.
 */
package velrifen.client.map.utils;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public enum DrawType {
	BLOCK(HeightConfig.STATE, "block", "display_block"),
	MAP_BLOCK(HeightConfig.STATE, "map", "map"),
	HEIGHT(HeightConfig.DISABLED, "height", "heightmap"),
	BIOME(HeightConfig.STATE, "biome", "globe");
	
	HeightConfig config;
	String folder;
	ResourceLocation icon;
	Component text;
	DrawType(HeightConfig config, String folder, String icon) {
		this.config = config;
		this.folder = folder;
		// Example: MAP_BLOCK resolves to textures/server_map/gui/map.png, and its label key ends
		// in type.map because the key reuses the folder name.
		this.icon = ResourceLocation.fromNamespaceAndPath("chunkpregen", "textures/server_map/gui/" + icon + ".png");
		this.text = Component.translatable("gui.chunk_pregen.servermap.type." + folder);
	}
	
	public HeightConfig getConfig() {
		return config;
	}
	
	public String getFolder() {
		return folder;
	}

	public Component getName() {
		return text;
	}

	public ResourceLocation getIcon() {
		return icon;
	}

	public boolean hasSky() {
		return this == BLOCK || this == MAP_BLOCK;
	}
	
	public static enum CaveType {
		BLOCK(DrawType.BLOCK),
		MAP_BLOCK(DrawType.MAP_BLOCK),
		BIOME(DrawType.BIOME);
		
		DrawType type;
		CaveType(DrawType type) {
			this.type = type;
		}
		
		public DrawType type() {
			return type;
		}
	}
}
