// Stand-in for Minecraft's Level: a dimension's blocks, biomes, time, weather and border, read through its chunk source.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, AutoCloseable {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
	public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
	public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
	private final ResourceKey<Level> dimension;
	private final Holder<DimensionType> dimensionTypeRegistration;
	private final RegistryAccess registryAccess;
	public final boolean isClientSide;
	private final WorldBorder worldBorder = new WorldBorder();
	protected long gameTime;
	protected long dayTime;
	protected float rainLevel;
	protected float thunderLevel;
	protected BlockPos spawnPos = BlockPos.ZERO;

	protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, Holder<DimensionType> dimensionType, boolean isClientSide) {
		this.dimension = dimension;
		this.registryAccess = registryAccess;
		this.dimensionTypeRegistration = dimensionType;
		this.isClientSide = isClientSide;
	}

	public ResourceKey<Level> dimension() {
		return this.dimension;
	}

	@Override
	public DimensionType dimensionType() {
		return this.dimensionTypeRegistration.value();
	}

	public Holder<DimensionType> dimensionTypeRegistration() {
		return this.dimensionTypeRegistration;
	}

	@Override
	public RegistryAccess registryAccess() {
		return this.registryAccess;
	}

	@Override
	public boolean isClientSide() {
		return this.isClientSide;
	}

	@Override
	public int getHeight() {
		return this.dimensionType().height();
	}

	@Override
	public int getMinBuildHeight() {
		return this.dimensionType().minY();
	}

	public WorldBorder getWorldBorder() {
		return this.worldBorder;
	}

	public long getGameTime() {
		return this.gameTime;
	}

	public long getDayTime() {
		return this.dayTime;
	}

	@Override
	public long dayTime() {
		return this.dayTime;
	}

	public void setDayTime(long dayTime) {
		this.dayTime = dayTime;
	}

	public float getTimeOfDay(float partialTick) {
		return this.dimensionType().timeOfDay(this.dayTime);
	}

	/**
	 * Ignores partialTick, unlike Minecraft, which interpolates from the previous tick;
	 * getThunderLevel below does the same.
	 */
	public float getRainLevel(float partialTick) {
		return this.rainLevel;
	}

	public float getThunderLevel(float partialTick) {
		return this.thunderLevel * this.getRainLevel(partialTick);
	}

	public BlockPos getSharedSpawnPos() {
		return this.spawnPos;
	}

	/**
	 * The angle is dropped here, while Minecraft stores it with the position.
	 */
	public void setDefaultSpawnPos(BlockPos pos, float angle) {
		this.spawnPos = pos.immutable();
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return this.getChunkSource().getLightEngine();
	}

	@Override
	public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
		ChunkAccess chunk = this.getChunkSource().getChunk(x, z, status, load);
		if (chunk == null && load) throw new IllegalStateException("Should always be able to create a chunk!");
		return chunk;
	}

	@Override
	public LevelChunk getChunk(int x, int z) {
		return (LevelChunk) this.getChunk(x, z, ChunkStatus.FULL, true);
	}

	public LevelChunk getChunkAt(BlockPos pos) {
		return this.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	@Override
	public boolean hasChunk(int x, int z) {
		return this.getChunkSource().hasChunk(x, z);
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		if (this.isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
		return this.getChunkAt(pos).getBlockState(pos);
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		if (this.isOutsideBuildHeight(pos.getY())) return null;
		return this.getChunkAt(pos).getBlockEntity(pos);
	}

	/** Sets a block in its (loaded or generated) chunk and tells the light engine; false when nothing changed. */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		// Flags are ignored here. Minecraft uses them for neighbour updates, updates sent to
		// clients and the moving bit, and none of these happens in this stub.
		if (this.isOutsideBuildHeight(pos.getY())) return false;
		LevelChunk chunk = this.getChunkAt(pos);
		BlockState old = chunk.setBlockState(pos, state, false);
		if (old == null) return false;
		this.getLightEngine().checkBlock(pos);
		this.onBlockStateChange(pos, old, state);
		return true;
	}

	protected void onBlockStateChange(BlockPos pos, BlockState old, BlockState state) {
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		return this.setBlock(pos, state, 3);
	}

	public boolean removeBlock(BlockPos pos, boolean isMoving) {
		// Any fluid becomes a water source here and isMoving is ignored, while Minecraft places
		// the fluid's own block and passes isMoving on.
		return this.setBlock(pos, this.getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), 3);
	}

	@Override
	public Holder<Biome> getBiome(BlockPos pos) {
		// Takes the 4x4x4 cell's biome directly, without the seeded jitter that Minecraft's
		// BiomeManager applies.
		ChunkAccess chunk = this.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.BIOMES, true);
		return chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
	}

	@Override
	public int getBlockTint(BlockPos pos, ColorResolver resolver) {
		return resolver.getColor(this.getBiome(pos).value(), pos.getX(), pos.getZ());
	}

	public abstract List<? extends Player> players();

	/** The entities of this level, for the entity queries. */
	protected abstract Iterable<Entity> getAllEntitiesInternal();

	public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
		List<Entity> result = new ArrayList<>();
		for (Entity entity : this.getAllEntitiesInternal()) {
			// Tests the entity's position rather than its bounding box as Minecraft does, so an
			// entity that only pokes into the box is missed.
			if (entity != except && box.contains(entity.position()) && predicate.test(entity)) result.add(entity);
		}
		return result;
	}

	public List<Entity> getEntities(Entity except, AABB box) {
		return this.getEntities(except, box, entity -> true);
	}

	public Entity getEntity(int id) {
		for (Entity entity : this.getAllEntitiesInternal()) {
			if (entity.getId() == id) return entity;
		}
		return null;
	}

	@Override
	public void close() throws java.io.IOException {
		this.getChunkSource().close();
	}

	@Override
	public String toString() {
		return "Level[" + this.dimension.location() + "]";
	}
}
