/*
 * Captures a map-ready snapshot of one server chunk: its position, build-height range, slime flag,
 * inhabited time, per-section map data plus a roof section, packed entity and block-entity
 * positions grouped by type, block counts and structure starts. A snapshot is built either from a
 * live LevelChunk or by reading a buffer, and write emits it in the same order the buffer
 * constructor reads, with a zero or reduced count for each part the given permissions leave out.
 * SectionAccessor wraps one section with the chunk's height bounds for per-column queries, and
 * TimedMapChunk prefixes a snapshot with a game tick.
 */
package velrifen.common.map.data;

import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;

import velrifen.base.mixins.common.chunk.BlockStateMixin;
import velrifen.client.utils.BiomeColors;
import velrifen.common.map.base.EntityConsumer;
import velrifen.common.map.base.EntityData;
import velrifen.common.map.base.IDataPalette;
import velrifen.common.map.base.IRegistryProvider;
import velrifen.common.map.storage.MapPermission.MapAction;
import velrifen.common.map.storage.NetworkProvider;
import velrifen.common.structures.StructureRef;
import velrifen.common.utils.misc.MinimapUtils;
import velrifen.common.utils.misc.PosMath;

public class MapChunk {
	/**
	 * Matches entities that are still alive and are not players.
	 */
	public static final Predicate<Entity> NON_PLAYER = EntitySelector.ENTITY_STILL_ALIVE.and(((Predicate<Entity>)Player.class::isInstance).negate());
	/**
	 * Narrows NON_PLAYER to entities shouldBeSaved keeps, so despawnable mobs are not recorded.
	 */
	public static final Predicate<? super Entity> MAP_SAVING = NON_PLAYER.and(MapChunk::shouldBeSaved);
	
	/**
	 * Runs the same entity query as the first constructor, so callers can gather entities
	 * separately and pass them to the second constructor.
	 */
	public static final Function<LevelChunk, List<Entity>> MAPPER = (e) -> e.getLevel().getEntities((Entity)null, fromChunk(e), MAP_SAVING);

	int x, z, minY, maxY;
	boolean slimeChunk;
	long inhabitationTime;

	MapSection[] sections;

	Object2ObjectMap<EntityType<?>, IntList> entities = new Object2ObjectLinkedOpenHashMap<>();
	Object2ObjectMap<BlockEntityType<?>, Pair<Block, IntList>> blockEntities = new Object2ObjectLinkedOpenHashMap<>();
	Object2IntLinkedOpenHashMap<Block> blockTags = new Object2IntLinkedOpenHashMap<Block>();

	List<StructureRef> structures = new ObjectArrayList<>();
	
	public MapChunk(LevelChunk chunk, List<Map.Entry<BlockPos, BlockEntity>> blockEntities, MinimapUtils.IHeightAccessor heightProvider, LayerLightEventListener lightProvider) {
		this(chunk, chunk.getLevel().getEntities((Entity)null, fromChunk(chunk), MAP_SAVING), blockEntities, heightProvider, lightProvider);
	}
	public MapChunk(LevelChunk chunk, List<Entity> entities, List<Map.Entry<BlockPos, BlockEntity>> blockEntities, MinimapUtils.IHeightAccessor heightProvider, LayerLightEventListener lightProvider) {
		//Simple initialization
		ChunkPos pos = chunk.getPos();
		this.x = pos.x;
		this.z = pos.z;
		this.minY = chunk.getMinBuildHeight();
		this.maxY = chunk.getMaxBuildHeight();
		// Casts the level to ServerLevel for the world seed, so this constructor needs a
		// server-side chunk; nextInt(10) == 0 marks roughly one chunk in ten as a slime chunk.
		this.slimeChunk = WorldgenRandom.seedSlimeChunk(chunk.getPos().x, chunk.getPos().z, ((ServerLevel)chunk.getLevel()).getSeed(), 987234911L).nextInt(10) == 0;
		this.inhabitationTime = chunk.getInhabitedTime();
		for(Entity entity : entities) {
			ChunkPos otherPos = entity.chunkPosition();
			// The query box reaches past this chunk, so entities whose chunk position is a
			// neighbour are dropped here.
			if(pos.x == otherPos.x && pos.z == otherPos.z) {
				this.entities.computeIfAbsent(entity.getType(), (e) -> new IntArrayList()).add(EntityData.toEntityData(entity, x, z, minY));
			}
		}
		for(Map.Entry<BlockPos, BlockEntity> te : blockEntities) {
			// The first block entity of each type decides the stored Block; later ones of that
			// type only add positions, packed by toPos.
			this.blockEntities.computeIfAbsent(te.getValue().getType(), (e) -> Pair.of(te.getValue().getBlockState().getBlock(), new IntArrayList())).value().add(toPos(te.getKey(), minY));
		}
		Registry<Structure> structures = chunk.getLevel().registryAccess().registryOrThrow(Registries.STRUCTURE);
		for(StructureStart structure : chunk.getAllStarts().values()) {
			StructureRef ref = new StructureRef(structures.getKey(structure.getStructure()), structure);
			// Structure starts whose StructureRef reports invalid are not kept.
			if(ref.isValid()) {
				this.structures.add(ref);
			}
		}
		
		final Registry<Biome> biomeRegistry = chunk.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
		
		// One extra slot holds the roof section at the last index, after one slot per level
		// section.
		this.sections = new MapSection[chunk.getSectionsCount() + 1];
		
		final int lastIndex = this.sections.length - 1;
		for(int i = 0; i < lastIndex; i++) {
			// Shadows the field: this is the section's bottom block Y, e.g. section Y -4 gives
			// -64, and the height accessor is limited to -64..-48.
			final int minY = (chunk.getSectionYFromSectionIndex(i) << 4);
			this.sections[i] = MapSection.ofSection(chunk.getSectionYFromSectionIndex(i), x << 4, z << 4, chunk, heightProvider.asLimited(chunk.getMinBuildHeight(), minY, minY + 16), lightProvider, biomeRegistry);
		}
		this.sections[this.sections.length - 1] = MapSection.ofRoof(x << 4, z << 4, chunk, heightProvider, lightProvider, biomeRegistry);
		
		//Check which lower sections can reference the palettes of higher sections
		IntSet biomesDone = new IntOpenHashSet();
		IntSet blocksDone = new IntOpenHashSet();
		// Sources run from the roof downward and each lower section stops being tested once a call
		// returns true, so a section links to at most one source per palette kind, the highest
		// that matched; index 0 is never a source and air-only sections take no part.
		for(int i = this.sections.length - 1; i > 0; i--) {
			final MapSection source = this.sections[i];
			if(!source.isOnlyAir()) {
				for(int j = 0; j < i; j++) {
					final MapSection test = this.sections[j];
					if(!test.isOnlyAir()) {
						if(!blocksDone.contains(j) && test.areBlockReferenceable(i, source.blocks())) {
							blocksDone.add(j);
						}
						if(!biomesDone.contains(j) && test.areBiomeReferenceable(i, source.biomes())) {
							biomesDone.add(j);
						}
					}
				}
			}
		}
		
		//Collect block counts
		for(LevelChunkSection section : chunk.getSections()) {
			if(!section.hasOnlyAir()) {
				// Counts come from each section's palette, skipping air, and addTo sums the same
				// block across all sections.
				section.getStates().count((b, i)  -> {
					if(b.isAir()) {
						return;
					}
					blockTags.addTo( b.getBlock(), i);
				});
			}
		}
	}

	public MapChunk(IRegistryProvider provider, FriendlyByteBuf buffer) {
		// Reads the current format, in which the trailing block counts may be present.
		this(provider, buffer, 2);
	}
	
	public MapChunk(IRegistryProvider provider, FriendlyByteBuf buffer, int version) {
		this.x = buffer.readInt();
		// Heights travel as shorts, so they must fit in a signed 16-bit range.
		this.minY = buffer.readShort();
		this.maxY = buffer.readShort();
		this.z = buffer.readInt();
		this.slimeChunk = buffer.readBoolean();
		this.inhabitationTime = buffer.readVarLong();

		// When the writer lacked cave permission this count is 1 and the only section is the roof.
		sections = new MapSection[buffer.readVarInt()];
		for(int i = 0; i < sections.length; i++) {
			sections[i] = MapSection.ofNetwork(buffer, provider);
		}
		//Resolve palette references between sections
		IntFunction<IDataPalette<BlockState>> blocks = (i) -> sections[i].blocks();
		IntFunction<IDataPalette<ResourceLocation>> biomes = (i) -> sections[i].biomes();
		// References are resolved only after every section is read, because a section may point at
		// any other index.
		for(int i = 0; i < sections.length; i++) {
			sections[i].resolveReferences(blocks, biomes);
		}
		int size = buffer.readVarInt();
		for(int i = 0; i < size; i++) {
			EntityType<?> e = provider.getType(buffer.readVarInt());
			int aSize = buffer.readVarInt();
			IntList val = new IntArrayList();
			for(int l = 0; l < aSize; l++) {
				val.add(buffer.readInt());
			}
			// Unknown entity types still have their positions read so the buffer stays aligned,
			// but the entry is dropped; a repeated type keeps its first list.
			if(e != null) {
				entities.putIfAbsent(e, val);
			}
		}

		size = buffer.readVarInt();
		for(int i = 0; i < size; i++) {
			BlockEntityType<?> e = provider.getEntity(buffer.readVarInt());
			Block block = provider.getBlock(buffer.readVarInt());
			int aSize = buffer.readVarInt();
			IntList val = new IntArrayList();
			for(int l = 0; l < aSize; l++) {
				// Block-entity positions travel as 3-byte mediums, enough for the 18 bits toPos
				// packs.
				val.add(buffer.readMedium());
			}
			if(e != null) {
				this.blockEntities.putIfAbsent(e, Pair.of(block, val));
			}
		}

		size = buffer.readVarInt();
		for(int i = 0; i < size; i++) {
			ResourceLocation key = provider.readStucture(buffer);
			structures.add(new StructureRef(key, chunkPos(), buffer));
		}
		// Block counts are optional: older versions never wrote them, so they are read only for
		// version 2 or later when bytes remain.
		if(version > 1 && buffer.readableBytes() > 0) {
			size = buffer.readVarInt();
			for(int i = 0; i < size; i++) {
				blockTags.addTo(provider.getBlock(buffer.readVarInt()), buffer.readVarInt());
			}
		}
	}

	/**
	 * Get Chunk X coord
	 */
	public int x() {
		return x;
	}

	/**
	 * Get Chunk Z Coord
	 */
	public int z() {
		return z;
	}

	/**
	 * Get Chunk pos
	 */
	public ChunkPos pos() {
		return new ChunkPos(x, z);
	}

	/**
	 * Get Chunk Identifier
	 */
	public long chunkPos() {
		return ChunkPos.asLong(x, z);
	}

	/**
	 * Get Region Identfier
	 */
	public long regionPos() {
		return PosMath.chunkToRegion(x, z);
	}

	/**
	 * Get index in Region Save file
	 */
	public int regionIndex() {
		return PosMath.chunkInRegion(x, z);
	}

	/**
	 * Get number of stored sections
	 */
	public int sections() {
		return sections.length;
	}

	/**
	 * Get section at block height y
	 */
	public SectionAccessor blockSection(int y) {
		// Arithmetic shifts floor negative heights: with minY -64, y 70 gives 4 - (-4) = 8 and y
		// -1 gives -1 - (-4) = 3.
		return section((y >> 4) - (this.minY >> 4));
	}

	/**
	 * Get section at chunk height y
	 */
	public SectionAccessor chunkSection(int y) {
		return section(y - (this.minY >> 4));
	}

	/**
	 * Get section at internal section index (for caves etc)
	 */
	public SectionAccessor section(int index) {
		// There is no bounds check, so an index outside the stored sections throws.
		return new SectionAccessor(sections[index], maxY, minY);
	}

	/**
	 * Get chunk top section
	 */
	public SectionAccessor top() {
		return new SectionAccessor(sections[sections.length - 1], maxY, minY);
	}

	/**
	 * Check if selected section is only air
	 */
	public boolean isAirSection(int index) {
		return sections[index].isOnlyAir();
	}

	/**
	 * Wrap with game tick
	 */
	public TimedMapChunk asTimed(long time) {
		return new TimedMapChunk(time, this);
	}

	/**
	 * Check if slime chunk
	 */
	public boolean slimeChunk() {
		return this.slimeChunk;
	}

	/**
	 * Get Inhabited time of chunk
	 */
	public long inhabitationTime() {
		return this.inhabitationTime;
	}

	/**
	 * Get minimum chunk block y height
	 */
	public int minY() {
		return minY;
	}

	/**
	 * Get max chunk block height plus min chunk block height
	 */
	public int height(){
		// With minY -64 and maxY 320 this gives 256.
		return maxY + minY;
	}
	/**
	 * Try to resolve section biome at index
	 */
	public Holder<Biome> biome(RegistryAccess access, int index, IntFunction<ResourceLocation> reference) {
		ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, reference.apply(index));
		Optional<Registry<Biome>> result = access.registry(Registries.BIOME);
		// Returns null when the biome registry is absent or the key is not registered in it.
		return result.map((t) -> t.getHolder(key)).orElse(Optional.empty()).orElse(null);
	}

	/**
	 * Get chunk block counts
	 */
	public Object2IntMap<Block> tags() {
		// Returns the live map, so changes by the caller alter this snapshot.
		return blockTags;
	}

	/**
	 * Get chunk structures
	 */
	public List<StructureRef> structures() {
		return structures;
	}

	/**
	 * Get chunk tile entities
	 */
	public Map<BlockEntityType<?>, Pair<Block, IntList>> blockEntities() {
		return blockEntities;
	}

	/**
	 * Get chunk Entities
	 */
	public Map<EntityType<?>, IntList> entities() {
		return entities;
	}

	/**
	 * Get mapped structures
	 */
	public Object2IntMap<StructureRef> mappedStructures() {
		Object2IntLinkedOpenHashMap<StructureRef> map = new Object2IntLinkedOpenHashMap<>();
		for(int i = 0, m = structures.size(); i < m; i++) {
			// StructureRefs that are equal share one entry whose count grows with each occurrence.
			map.addTo(structures.get(i), 1);
		}
		return map;
	}

	/**
	 * Get mapped Entities for specific block pos
	 */
	public Object2IntMap<EntityType<?>> entities(int x, int z) {
		// Takes block coordinates; x >> 4 floors, so block x -3 belongs to chunk -1 and becomes
		// local x 13 after the mask.
		if(this.x() != x >> 4 || this.z() != z >> 4) {
			return Object2IntMaps.emptyMap();
		}
		x &= 0xF;
		z &= 0xF;
		Object2IntMap<EntityType<?>> map = new Object2IntLinkedOpenHashMap<>();
		for(ObjectIterator<Object2ObjectMap.Entry<EntityType<?>, IntList>> it = entities.object2ObjectEntrySet().iterator(); it.hasNext();) {
			Object2ObjectMap.Entry<EntityType<?>, IntList> e = it.next();
			IntList v = e.getValue();
			int val = 0;
			for(int i = 0, m = v.size(); i < m; i++) {
				int pos = v.getInt(i); 
				// Reads the packed value's lowest four bits as local x and the next four as local
				// z; height is ignored, so a whole column is counted.
				if((pos & 0xF) == x) {
					if((pos >> 4 & 0xF) == z) {
						val ++;
					}
				}
			}
			// Only types with at least one entity in the column appear in the result.
			if(val > 0) {
				map.put(e.getKey(), val);
			}
		}
		return map;
	}

	/**
	 * Iterate all Entities with their positions
	 */
	public void entities(EntityConsumer receiver) {
		for(ObjectIterator<Object2ObjectMap.Entry<EntityType<?>, IntList>> it = entities.object2ObjectEntrySet().iterator(); it.hasNext();) {
			Object2ObjectMap.Entry<EntityType<?>, IntList> e = it.next();
			EntityType<?> type = e.getKey();
			IntList v = e.getValue();
			for(int i = 0, m = v.size(); i < m; i++) {
				int pos = v.getInt(i); 
				// Builds one EntityData per packed position, decoded against this chunk's x, z and
				// minY.
				receiver.accept(type, new EntityData(pos, this.x, this.z, this.minY));
			}
		}
	}

	/**
	 * Get mapped TileEntities for specific block pos
	 */
	public Object2IntMap<BlockEntityType<?>> tiles(int x, int z) {
		// Same column count as the entity version, over positions packed by toPos.
		if(this.x() != x >> 4 || this.z() != z >> 4) {
			return Object2IntMaps.emptyMap();
		}
		x &= 0xF;
		z &= 0xF;
		Object2IntMap<BlockEntityType<?>> map = new Object2IntLinkedOpenHashMap<>();
		for(ObjectIterator<Object2ObjectMap.Entry<BlockEntityType<?>, Pair<Block, IntList>>> it = blockEntities.object2ObjectEntrySet().iterator(); it.hasNext();) {
			Object2ObjectMap.Entry<BlockEntityType<?>, Pair<Block, IntList>> e = it.next();
			IntList v = e.getValue().value();
			int val = 0;
			for(int i = 0, m = v.size(); i < m; i++) {
				int pos = v.getInt(i); 
				if((pos & 0xF) == x) {
					if((pos >> 4 & 0xF) == z) {
						val ++;
					}
				}
			}
			if(val > 0) {
				map.put(e.getKey(), val);
			}
		}
		return map;
	}

	public void write(IRegistryProvider provider, FriendlyByteBuf buffer, EnumSet<MapAction> permission) {
		buffer.writeInt(this.x);
		buffer.writeShort(this.minY);
		buffer.writeShort(this.maxY);
		buffer.writeInt(this.z);
		// The slime flag is sent as false unless the permission allows it, while inhabited time is
		// always sent.
		buffer.writeBoolean(slimeChunk && permission.contains(MapAction.SYNC_SLIME_CHUNKS));
		buffer.writeVarLong(this.inhabitationTime);

		if(permission.contains(MapAction.SYNC_CAVES)) {
			buffer.writeVarInt(sections.length);
			
			for(int i = 0, m = sections.length; i < m; i++) {
				sections[i].serialize(buffer, provider);
			}
		} else {
			// Without cave permission only the roof section is sent, under a count of 1.
			buffer.writeVarInt(1);
			sections[sections.length - 1].serialize(buffer, provider);
		}

		if(permission.contains(MapAction.SYNC_ENTITIES)) {
			buffer.writeVarInt(entities.size());
			for(Object2ObjectMap.Entry<EntityType<?>, IntList> e : Object2ObjectMaps.fastIterable(entities)) {
				int id = provider.getId(e.getKey());
				buffer.writeVarInt(id);
				IntList val = e.getValue();
				buffer.writeVarInt(val.size());
				val.forEach(buffer::writeInt);
			}
		} else {
			// Each denied part still writes a zero count so the reader's loops stay aligned with
			// later parts.
			buffer.writeVarInt(0);
		}

		if(permission.contains(MapAction.SYNC_BLOCK_ENTITIES)) {
			buffer.writeVarInt(blockEntities.size());
			for(Object2ObjectMap.Entry<BlockEntityType<?>, Pair<Block, IntList>> e : Object2ObjectMaps.fastIterable(blockEntities)) {
				int id = provider.getId(e.getKey());
				buffer.writeVarInt(id);
				// The second id is the Block paired with the type, matching the reader's second
				// varint.
				id = provider.getId(e.getValue().key());
				buffer.writeVarInt(id);
				IntList val = e.getValue().value();
				buffer.writeVarInt(val.size());
				val.forEach(buffer::writeMedium);
			}
		} else {
			buffer.writeVarInt(0);
		}

		if(permission.contains(MapAction.SYNC_STRUCTURES)) {
			buffer.writeVarInt(structures.size());
			for(StructureRef structure : structures) {
				provider.saveStructure(structure.getId(), buffer);
				structure.writeCompressed(buffer);
			}
		} else {
			buffer.writeVarInt(0);
		}
		
		if(permission.contains(MapAction.SYNC_TAGS)) {
			buffer.writeVarInt(blockTags.size());
			for(Object2IntMap.Entry<Block> b : Object2IntMaps.fastIterable(blockTags)) {
				buffer.writeVarInt(provider.getId(b.getKey()));
				buffer.writeVarInt(b.getIntValue());
			}
		} else {
			buffer.writeVarInt(0);
		}
	}

	private int toPos(BlockPos pos, int minY) {
		int x = pos.getX() - (this.x << 4);
		int y = pos.getY() - minY;
		int z = pos.getZ() - (this.z << 4);
		// Packs local x into bits 0-3, local z into 4-7 and height above minY into 8-17; e.g.
		// block (35, 70, -20) in chunk (2, -2) with minY -64 gives 3 | 12 << 4 | 134 << 8 = 34499.
		return (x & 0xF) | (((z & 0xF) << 4) | ((y & 0x3FF) << 8));
	}
	private static AABB fromChunk(LevelChunk chunk) {
		ChunkPos cPos = chunk.getPos();
		// The corner at offset 16 is a block in the next chunk and encapsulatingFullBlocks
		// includes it, so the box reaches one block past the east and south edges.
		return AABB.encapsulatingFullBlocks(cPos.getBlockAt(0, chunk.getMinBuildHeight(), 0), cPos.getBlockAt(16, chunk.getMaxBuildHeight(), 16));
	}
	private static boolean shouldBeSaved(Entity entity) {
		if (entity instanceof Mob mob) {
			// A mob is kept only if it needs persistence or would not be removed even at the
			// greatest distance; every other entity is kept.
			return mob.requiresCustomPersistence() || mob.isPersistenceRequired() || !mob.removeWhenFarAway(Double.MAX_VALUE);
		}
		return true;
	}

	public static class SectionAccessor {
		MapSection section;
		int maxY, minY;

		public SectionAccessor(MapSection section, int maxY, int minY) {
			this.section = section;
			this.maxY = maxY;
			this.minY = minY;
		}

		/**
		 * Check if position is full black
		 */
		public boolean isBlack(int index) {
			// A column counts as black when its height equals the top of the section, e.g. section
			// Y 2 gives 48.
			return section.heights.get(index) == (section.ySection << 4) + 16;
		}

		/**
		 * Get height at position
		 */
		public int height(int index) {
			return section.heights().get(index);
		}

		/**
		 * Get height state at a position
		 */
		public int heightState(int index) {
			return section.heightStates().get(index);
		}

		/**
		 * Get relative height (proportional to min/max section height)
		 */
		public float heightP(int index) {
			// Gives the height as a fraction of the chunk's range: height 128 with minY -64 and
			// maxY 320 gives 192 / 384 = 0.5.
			return (float)(section.heights().get(index) - minY) / (float)(maxY - minY);
		}

		/**
		 * Get block at index
		 */
		public BlockState block(int index) {
			return section.blocks().get(index);
		}

		/**
		 * Get map color of block state at index
		 */
		public int blockColor(int index) {
			// Casts the state to the mixin type to read its precomputed map color and renders it
			// at LOW brightness.
			return ((BlockStateMixin)section.blocks().get(index)).getPregenColor().calculateRGBColor(MapColor.Brightness.LOW);
		}

		/**
		 * Get light at index
		 */
		public int light(int index) {
			return section.lights().get(index);
		}

		/**
		 * Get resource key of biome at this location
		 */
		public ResourceLocation biome(int index) {
			return section.biomes().get(index);
		}

		/**
		 * Iterate biome color of each biome based on actual coordinates
		 */
		public void iterateBiome(RegistryAccess access, LongConsumer color) {
			section.biomes().iterate((x, z) -> {
				// Positions are handed on packed into a ChunkPos long; the color function resolves
				// each biome name through the registry before looking up its color.
				color.accept(ChunkPos.asLong(x, z));
			}, (i) -> BiomeColors.INSTANCE.getBiomeColor(i, biome(access, i)), 16);
		}

		/**
		 * Try to resolve biome at location
		 */
		public Holder<Biome> biome(RegistryAccess access, ResourceLocation key) {
			ResourceKey<Biome> res = ResourceKey.create(Registries.BIOME, key);
			Optional<? extends Registry<Biome>> result = access.registry(Registries.BIOME);
			// Returns null when the registry or the biome is missing, as the chunk-level biome
			// method does.
			return result.map((t) -> t.getHolder(res)).orElse(Optional.empty()).orElse(null);
		}

	}

	public record TimedMapChunk(long gameTick, MapChunk chunk) {
		public TimedMapChunk(FriendlyByteBuf buf) {
			// Reads the tick first, then the chunk through the default-version constructor using
			// the shared network provider.
			this(buf.readVarLong(), new MapChunk(NetworkProvider.INSTANCE, buf));
		}

		public int regionIndex() {
			return chunk.regionIndex();
		}
		public long regionFile() {
			return chunk.regionPos();
		}
		public long chunkPos() {
			return chunk.chunkPos();
		}

		public void write(FriendlyByteBuf buf, EnumSet<MapAction> permission) {
			// The tick is written before the chunk, the order the buffer constructor reads them.
			buf.writeVarLong(gameTick);
			chunk.write(NetworkProvider.INSTANCE, buf, permission);
		}
	}
}
