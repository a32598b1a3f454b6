// Stand-in for Minecraft's PoiManager: the points of interest of a dimension, kept in its poi region folder.
package net.minecraft.world.entity.ai.village.poi;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class PoiManager extends SectionStorage<PoiSection> {
	public PoiManager(RegionStorageInfo info, Path folder, boolean sync, LevelHeightAccessor heightAccessor) {
		super(new SimpleRegionStorage(info, folder, sync), PoiSection::read, PoiSection::write, PoiSection::new, heightAccessor);
	}

	public void add(BlockPos pos, String type) {
		long section = SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
		this.getOrCreate(section).add(pos, type);
		this.setDirty(section);
	}

	public void remove(BlockPos pos) {
		long section = SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
		Optional<PoiSection> value = this.getOrLoad(section);
		if (value.isPresent() && value.get().remove(pos)) this.setDirty(section);
	}
}
