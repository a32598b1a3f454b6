// Stand-in for Minecraft's ProtoChunk: a chunk still being generated, with its status and the entities it will get.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;

public class ProtoChunk extends ChunkAccess {
	private volatile ChunkStatus status = ChunkStatus.EMPTY;
	private final List<CompoundTag> entities = new ArrayList<>();

	public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor height, Registry<Biome> biomes, BlendingData blendingData) {
		this(pos, upgradeData, null, height, biomes, blendingData);
	}

	public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections, LevelHeightAccessor height, Registry<Biome> biomes, BlendingData blendingData) {
		// The upgradeData and blendingData arguments are dropped in this stub, whereas Minecraft's
		// ProtoChunk keeps both on the chunk.
		super(pos, height, biomes, 0L, sections);
	}

	@Override
	public ChunkStatus getPersistedStatus() {
		return this.status;
	}

	public void setPersistedStatus(ChunkStatus status) {
		this.status = status;
		this.unsaved = true;
	}

	public void addEntity(CompoundTag tag) {
		this.entities.add(tag);
	}

	public List<CompoundTag> getEntities() {
		return Collections.unmodifiableList(this.entities);
	}
}
