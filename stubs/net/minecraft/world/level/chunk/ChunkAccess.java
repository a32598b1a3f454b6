// Stand-in for Minecraft's ChunkAccess: a chunk column's sections, heightmaps, block entities and structure data.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements LightChunk {
	protected final ChunkPos chunkPos;
	protected final LevelHeightAccessor levelHeightAccessor;
	protected final LevelChunkSection[] sections;
	protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
	protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
	protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
	private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
	private final Map<Structure, LongSet> structuresRefences = new LinkedHashMap<>();
	protected volatile boolean unsaved;
	private volatile boolean isLightCorrect;
	protected long inhabitedTime;

	public ChunkAccess(ChunkPos pos, LevelHeightAccessor height, Registry<Biome> biomes, long inhabitedTime, LevelChunkSection[] sections) {
		this.chunkPos = pos;
		this.levelHeightAccessor = height;
		this.sections = new LevelChunkSection[height.getSectionsCount()];
		this.inhabitedTime = inhabitedTime;
		if (sections != null) {
			if (sections.length != this.sections.length) throw new IllegalStateException("Number of Sections mismatch: " + sections.length + " != " + this.sections.length);
			System.arraycopy(sections, 0, this.sections, 0, sections.length);
		}
		// With no plains entry in the registry this falls back to the biome with id 0, where
		// Minecraft looks up plains and throws if it is missing.
		Holder<Biome> plains = biomes.getHolder(Biomes.PLAINS).map(holder -> (Holder<Biome>) holder).orElseGet(() -> biomes.getHolder(0).orElseThrow());
		for (int i = 0; i < this.sections.length; i++) {
			if (this.sections[i] == null) this.sections[i] = LevelChunkSection.empty(biomes, plains);
		}
	}

	public ChunkPos getPos() {
		return this.chunkPos;
	}

	public LevelChunkSection[] getSections() {
		return this.sections;
	}

	public LevelChunkSection getSection(int index) {
		return this.sections[index];
	}

	@Override
	public int getHeight() {
		return this.levelHeightAccessor.getHeight();
	}

	@Override
	public int getMinBuildHeight() {
		return this.levelHeightAccessor.getMinBuildHeight();
	}

	/** The lowest block y of the highest section that holds anything but air. */
	public int getHighestSectionPosition() {
		for (int i = this.sections.length - 1; i >= 0; i--) {
			if (!this.sections[i].hasOnlyAir()) return this.getSectionYFromSectionIndex(i) << 4;
		}
		return this.getMinBuildHeight();
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		int y = pos.getY();
		// Outside the build height this gives void air for every kind of chunk, as Minecraft's
		// ProtoChunk does, while Minecraft's LevelChunk gives plain air there.
		if (this.isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
		return this.sections[this.getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
	}

	/** Sets a block and keeps the heightmaps; returns the old state, or null when nothing changed. */
	public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
		int y = pos.getY();
		if (this.isOutsideBuildHeight(y)) return null;
		int x = pos.getX() & 15;
		int z = pos.getZ() & 15;
		BlockState old = this.sections[this.getSectionIndex(y)].setBlockState(x, y & 15, z, state);
		if (old == state) return null;
		// Every heightmap the chunk holds is updated, while Minecraft's LevelChunk updates only
		// its four final kinds.
		for (Heightmap map : this.heightmaps.values()) map.update(x, y, z, state);
		this.unsaved = true;
		return old;
	}

	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
		int minQuart = this.getMinBuildHeight() >> 2;
		int maxQuart = minQuart + (this.getHeight() >> 2) - 1;
		int y = Mth.clamp(quartY, minQuart, maxQuart);
		int index = this.getSectionIndex(y << 2);
		return this.sections[index].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
	}

	public int getHeight(Heightmap.Types type, int x, int z) {
		Heightmap map = this.heightmaps.get(type);
		if (map == null) {
			Heightmap.primeHeightmaps(this, Set.of(type));
			map = this.heightmaps.get(type);
		}
		return map.getFirstAvailable(x & 15, z & 15) - 1;
	}

	public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
		return this.heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
	}

	public void setHeightmap(Heightmap.Types type, long[] data) {
		this.getOrCreateHeightmapUnprimed(type).setRawData(this, type, data);
	}

	public Map<Heightmap.Types, Heightmap> getHeightmaps() {
		return Collections.unmodifiableMap(this.heightmaps);
	}

	public Map<Structure, StructureStart> getAllStarts() {
		return Collections.unmodifiableMap(this.structureStarts);
	}

	public void setAllStarts(Map<Structure, StructureStart> starts) {
		this.structureStarts.clear();
		this.structureStarts.putAll(starts);
		this.unsaved = true;
	}

	public Map<Structure, LongSet> getAllReferences() {
		return Collections.unmodifiableMap(this.structuresRefences);
	}

	public void setAllReferences(Map<Structure, LongSet> references) {
		this.structuresRefences.clear();
		references.forEach((structure, set) -> this.structuresRefences.put(structure, new LongOpenHashSet(set)));
		this.unsaved = true;
	}

	public void setBlockEntity(BlockEntity blockEntity) {
		this.blockEntities.put(blockEntity.getBlockPos(), blockEntity);
		this.unsaved = true;
	}

	public void setBlockEntityNbt(CompoundTag tag) {
		this.pendingBlockEntities.put(BlockEntity.getPosFromTag(tag), tag);
	}

	public CompoundTag getBlockEntityNbt(BlockPos pos) {
		return this.pendingBlockEntities.get(pos);
	}

	public void removeBlockEntity(BlockPos pos) {
		this.blockEntities.remove(pos);
		this.pendingBlockEntities.remove(pos);
		this.unsaved = true;
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		return this.blockEntities.get(pos);
	}

	public Map<BlockPos, BlockEntity> getBlockEntities() {
		return this.blockEntities;
	}

	public Set<BlockPos> getBlockEntitiesPos() {
		Set<BlockPos> set = new java.util.LinkedHashSet<>(this.pendingBlockEntities.keySet());
		set.addAll(this.blockEntities.keySet());
		return set;
	}

	/** The saved form of the block entity at pos, loaded or still pending. */
	public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
		BlockEntity entity = this.blockEntities.get(pos);
		if (entity != null && !entity.isRemoved()) return entity.saveWithFullMetadata(registries);
		CompoundTag pending = this.pendingBlockEntities.get(pos);
		return pending == null ? null : pending.copy();
	}

	@Override
	public void findBlockLightSources(BiConsumer<BlockPos, BlockState> consumer) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int i = 0; i < this.sections.length; i++) {
			LevelChunkSection section = this.sections[i];
			if (!section.maybeHas(state -> state.getLightEmission() > 0)) continue;
			int baseY = this.getSectionYFromSectionIndex(i) << 4;
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						BlockState state = section.getBlockState(x, y, z);
						if (state.getLightEmission() > 0) consumer.accept(pos.set(this.chunkPos.getMinBlockX() + x, baseY + y, this.chunkPos.getMinBlockZ() + z).immutable(), state);
					}
				}
			}
		}
	}

	public abstract ChunkStatus getPersistedStatus();

	public void setUnsaved(boolean unsaved) {
		this.unsaved = unsaved;
	}

	public boolean isUnsaved() {
		return this.unsaved;
	}

	public boolean isLightCorrect() {
		return this.isLightCorrect;
	}

	public void setLightCorrect(boolean lightCorrect) {
		this.isLightCorrect = lightCorrect;
		this.unsaved = true;
	}

	public long getInhabitedTime() {
		return this.inhabitedTime;
	}

	public void setInhabitedTime(long inhabitedTime) {
		this.inhabitedTime = inhabitedTime;
	}

	public void incrementInhabitedTime(long amount) {
		this.inhabitedTime += amount;
	}
}
