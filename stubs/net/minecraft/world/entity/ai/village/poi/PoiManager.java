// Stand-in for Minecraft's PoiManager: the points of interest of a dimension, kept in its poi region folder.
package net.minecraft.world.entity.ai.village.poi;

import java.nio.file.Path;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class PoiManager extends SectionStorage<PoiSection> {
	public PoiManager(RegionStorageInfo info, Path folder, boolean sync, LevelHeightAccessor heightAccessor) {
		super(new SimpleRegionStorage(info, folder, sync), PoiSection::read, PoiSection::write, PoiSection::new, heightAccessor);
	}
}
