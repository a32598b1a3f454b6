// Stand-in for Minecraft's LevelChunk: a finished chunk that belongs to a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;

public class LevelChunk extends ChunkAccess {
	private final Level level;
	private volatile boolean loaded;
	private final PostLoadProcessor postLoad;
	private FullChunkStatus fullStatus = FullChunkStatus.FULL;

	public LevelChunk(Level level, ChunkPos pos) {
		this(level, pos, UpgradeData.EMPTY, null, null, 0L, null, null, null);
	}

	public LevelChunk(Level level, ChunkPos pos, UpgradeData upgradeData, LevelChunkTicks<Block> blockTicks, LevelChunkTicks<Fluid> fluidTicks, long inhabitedTime, LevelChunkSection[] sections, PostLoadProcessor postLoad, BlendingData blendingData) {
		super(pos, level, level.registryAccess().registryOrThrow(Registries.BIOME), inhabitedTime, sections);
		this.level = level;
		this.postLoad = postLoad;
	}

	/** Finishes a generated proto chunk: takes its sections, heightmaps, block entities and structures. */
	public LevelChunk(ServerLevel level, ProtoChunk proto, PostLoadProcessor postLoad) {
		this(level, proto.getPos(), UpgradeData.EMPTY, null, null, proto.getInhabitedTime(), proto.getSections(), postLoad, null);
		// All of the proto chunk's heightmaps are copied, while Minecraft keeps only those its
		// FULL status lists, and block ticks, fluid ticks and post-processing lists are not
		// carried over here, unlike Minecraft.
		proto.getHeightmaps().forEach((type, map) -> this.setHeightmap(type, map.getRawData()));
		for (BlockEntity entity : proto.getBlockEntities().values()) this.setBlockEntity(entity);
		for (BlockPos pos : proto.getBlockEntitiesPos()) {
			CompoundTag tag = proto.getBlockEntityNbt(pos);
			if (tag != null) this.setBlockEntityNbt(tag);
		}
		this.setAllStarts(proto.getAllStarts());
		this.setAllReferences(proto.getAllReferences());
		this.setLightCorrect(proto.isLightCorrect());
		this.unsaved = true;
	}

	public Level getLevel() {
		return this.level;
	}

	@Override
	public ChunkStatus getPersistedStatus() {
		return ChunkStatus.FULL;
	}

	public FullChunkStatus getFullStatus() {
		return this.fullStatus;
	}

	public void setFullStatus(FullChunkStatus status) {
		this.fullStatus = status;
	}

	@Override
	public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
		// No onRemove, onPlace or light update runs when the block changes, unlike Minecraft's
		// LevelChunk.
		BlockState old = super.setBlockState(pos, state, isMoving);
		if (old == null) return null;
		if (old.hasBlockEntity() && old.getBlock() != state.getBlock()) this.removeBlockEntity(pos);
		if (state.hasBlockEntity() && this.getBlockEntity(pos) == null) {
			BlockEntity entity = state.getBlock().newBlockEntity(pos, state);
			if (entity != null) this.setBlockEntity(entity);
		}
		return old;
	}

	@Override
	public void setBlockEntity(BlockEntity blockEntity) {
		// The entity is stored even when the block state at its position has no block entity,
		// while Minecraft's LevelChunk ignores such an entity.
		blockEntity.setLevel(this.level);
		blockEntity.clearRemoved();
		BlockEntity old = this.blockEntities.put(blockEntity.getBlockPos(), blockEntity);
		if (old != null && old != blockEntity) old.setRemoved();
		this.unsaved = true;
	}

	@Override
	public void removeBlockEntity(BlockPos pos) {
		BlockEntity old = this.blockEntities.get(pos);
		if (old != null) old.setRemoved();
		super.removeBlockEntity(pos);
	}

	/** Turns the block entity data read from disk into block entities, then runs the post-load hook. */
	public void runPostLoad() {
		// Pending data becomes block entities here all at once, and the hook below is kept, so a
		// second call runs it again, while Minecraft clears the hook after one run.
		for (BlockPos pos : new java.util.ArrayList<>(this.pendingBlockEntities.keySet())) {
			CompoundTag tag = this.pendingBlockEntities.remove(pos);
			BlockEntity entity = BlockEntity.loadStatic(pos, this.getBlockState(pos), tag, this.level.registryAccess());
			if (entity != null) this.setBlockEntity(entity);
		}
		if (this.postLoad != null) this.postLoad.run(this);
	}

	/** Takes the sections, heightmaps and block entities that a chunk packet carries, as the client does with a chunk it receives. */
	public void replaceWithPacketData(net.minecraft.network.FriendlyByteBuf buf, CompoundTag heightmaps, java.util.function.Consumer<net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
		for (BlockPos pos : new java.util.ArrayList<>(this.blockEntities.keySet())) this.removeBlockEntity(pos);
		net.minecraft.core.IdMap<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomeIds = this.level.registryAccess().registryOrThrow(Registries.BIOME).asHolderIdMap();
		for (int i = 0; i < this.sections.length; i++) {
			PalettedContainer<BlockState> states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
			// This reads a flat layout of its own (a flag, then 4096 state ids unless the flag is
			// set, then 64 biome ids), not Minecraft's section encoding with a block count and
			// paletted containers.
			if (!buf.readBoolean()) for (int j = 0; j < 4096; j++) states.set(j & 15, j >> 8, j >> 4 & 15, Block.stateById(buf.readVarInt()));
			PalettedContainer<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes = null;
			for (int j = 0; j < 64; j++) {
				net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = biomeIds.byIdOrThrow(buf.readVarInt());
				if (biomes == null) biomes = new PalettedContainer<>(biomeIds, biome, PalettedContainer.Strategy.SECTION_BIOMES);
				biomes.set(j & 3, j >> 4, j >> 2 & 3, biome);
			}
			this.sections[i] = new LevelChunkSection(states, biomes);
		}
		for (net.minecraft.world.level.levelgen.Heightmap.Types type : net.minecraft.world.level.levelgen.Heightmap.Types.values()) {
			if (heightmaps.contains(type.getSerializationKey())) this.setHeightmap(type, heightmaps.getLongArray(type.getSerializationKey()));
		}
		blockEntities.accept((pos, type, tag) -> {
			BlockEntity entity = BlockEntity.loadStatic(pos, this.getBlockState(pos), tag, this.level.registryAccess());
			if (entity != null) this.setBlockEntity(entity);
		});
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isEmpty() {
		return false;
	}

	@FunctionalInterface
	public interface PostLoadProcessor {
		void run(LevelChunk chunk);
	}
}
