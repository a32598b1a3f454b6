// Stand-in for Minecraft's ChunkSerializer: a chunk to and from the NBT saved in region files (sections with
// paletted block states and biomes, light, heightmaps, block entities, structures, status).
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSerializer {
	/**
	 * This stub writes a fixed number, whereas Minecraft writes the data version of the running
	 * game.
	 */
	public static final int DATA_VERSION = 3953;
	public static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.codecRW(Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());
	private static final Logger LOGGER = LogManager.getLogger();

	public static ChunkType getChunkTypeFromTag(CompoundTag tag) {
		return tag != null ? ChunkStatus.byName(tag.getString("Status")).getChunkType() : ChunkType.PROTOCHUNK;
	}

	private static Codec<PalettedContainerRO<Holder<Biome>>> makeBiomeCodec(Registry<Biome> registry) {
		return PalettedContainer.codecRO(registry.asHolderIdMap(), registry.holderByNameCodec(), PalettedContainer.Strategy.SECTION_BIOMES, registry.getHolderOrThrow(Biomes.PLAINS));
	}

	/** Reads a saved chunk; a saved finished chunk comes back as a proto chunk with status FULL. */
	public static ProtoChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo info, ChunkPos pos, CompoundTag tag) {
		ChunkPos saved = new ChunkPos(tag.getInt("xPos"), tag.getInt("zPos"));
		if (!saved.equals(pos)) LOGGER.error("Chunk file at {} is in the wrong location; relocating. (Expected {}, got {})", pos, pos, saved);
		Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
		Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec = makeBiomeCodec(biomes);
		LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
		boolean lightOn = tag.getBoolean("isLightOn");
		LevelLightEngine light = level.getChunkSource().getLightEngine();
		ListTag list = tag.getList("sections", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag section = list.getCompound(i);
			int y = section.getByte("Y");
			int index = level.getSectionIndexFromSectionY(y);
			if (index >= 0 && index < sections.length) {
				PalettedContainer<BlockState> states = section.contains("block_states", Tag.TAG_COMPOUND)
					? BLOCK_STATE_CODEC.parse(NbtOps.INSTANCE, section.getCompound("block_states")).promotePartial(error -> LOGGER.error("Recoverable errors when loading section [{}, {}, {}]: {}", pos.x, y, pos.z, error)).getOrThrow()
					: new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
				PalettedContainerRO<Holder<Biome>> biome = section.contains("biomes", Tag.TAG_COMPOUND)
					? biomeCodec.parse(NbtOps.INSTANCE, section.getCompound("biomes")).promotePartial(error -> LOGGER.error("Recoverable errors when loading section [{}, {}, {}]: {}", pos.x, y, pos.z, error)).getOrThrow()
					: new PalettedContainer<>(biomes.asHolderIdMap(), biomes.getHolderOrThrow(Biomes.PLAINS), PalettedContainer.Strategy.SECTION_BIOMES);
				// The poi manager is not given the loaded sections in this stub, whereas Minecraft
				// checks each section's blocks against its stored points of interest.
				sections[index] = new LevelChunkSection(states, biome);
			}
			if (lightOn) {
				if (section.contains("BlockLight", Tag.TAG_BYTE_ARRAY)) light.queueSectionData(LightLayer.BLOCK, SectionPos.of(pos, y), new DataLayer(section.getByteArray("BlockLight")));
				if (section.contains("SkyLight", Tag.TAG_BYTE_ARRAY)) light.queueSectionData(LightLayer.SKY, SectionPos.of(pos, y), new DataLayer(section.getByteArray("SkyLight")));
			}
		}
		// Any upgrade or blending data in the tag is ignored here, so the chunk always gets
		// UpgradeData.EMPTY and no blending data, whereas Minecraft restores both from the saved
		// tag.
		ProtoChunk chunk = new ProtoChunk(pos, UpgradeData.EMPTY, sections, level, biomes, null);
		chunk.setInhabitedTime(tag.getLong("InhabitedTime"));
		ChunkStatus status = ChunkStatus.byName(tag.getString("Status"));
		chunk.setPersistedStatus(status);
		chunk.setLightCorrect(lightOn);
		CompoundTag heightmaps = tag.getCompound("Heightmaps");
		java.util.EnumSet<Heightmap.Types> missing = java.util.EnumSet.noneOf(Heightmap.Types.class);
		for (Heightmap.Types type : status.heightmapsAfter()) {
			if (heightmaps.contains(type.getSerializationKey(), Tag.TAG_LONG_ARRAY)) chunk.setHeightmap(type, heightmaps.getLongArray(type.getSerializationKey()));
			else missing.add(type);
		}
		Heightmap.primeHeightmaps(chunk, missing);
		ListTag blockEntities = tag.getList("block_entities", Tag.TAG_COMPOUND);
		for (int i = 0; i < blockEntities.size(); i++) chunk.setBlockEntityNbt(blockEntities.getCompound(i));
		ListTag entities = tag.getList("entities", Tag.TAG_COMPOUND);
		for (int i = 0; i < entities.size(); i++) chunk.addEntity(entities.getCompound(i));
		StructurePieceSerializationContext context = StructurePieceSerializationContext.fromLevel(level);
		CompoundTag structures = tag.getCompound("structures");
		chunk.setAllStarts(unpackStructureStarts(context, structures, level.getSeed()));
		chunk.setAllReferences(unpackStructureReferences(level, structures));
		chunk.setUnsaved(false);
		return chunk;
	}

	public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
		ChunkPos pos = chunk.getPos();
		CompoundTag tag = new CompoundTag();
		tag.putInt("DataVersion", DATA_VERSION);
		tag.putInt("xPos", pos.x);
		tag.putInt("yPos", chunk.getMinSection());
		tag.putInt("zPos", pos.z);
		tag.putLong("LastUpdate", level.getGameTime());
		tag.putLong("InhabitedTime", chunk.getInhabitedTime());
		tag.putString("Status", chunk.getPersistedStatus().toString());
		Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
		Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec = makeBiomeCodec(biomes);
		LevelLightEngine light = level.getChunkSource().getLightEngine();
		boolean lightOn = chunk.isLightCorrect();
		ListTag sections = new ListTag();
		for (int y = light.getMinLightSection(); y < light.getMaxLightSection(); y++) {
			int index = chunk.getSectionIndexFromSectionY(y);
			boolean inside = index >= 0 && index < chunk.getSections().length;
			DataLayer block = light.getLayerListener(LightLayer.BLOCK).getDataLayerData(SectionPos.of(pos, y));
			DataLayer sky = light.getLayerListener(LightLayer.SKY).getDataLayerData(SectionPos.of(pos, y));
			if (!inside && block == null && sky == null) continue;
			CompoundTag section = new CompoundTag();
			if (inside) {
				LevelChunkSection data = chunk.getSection(index);
				section.put("block_states", BLOCK_STATE_CODEC.encodeStart(NbtOps.INSTANCE, data.getStates()).getOrThrow());
				section.put("biomes", biomeCodec.encodeStart(NbtOps.INSTANCE, data.getBiomes()).getOrThrow());
			}
			if (lightOn && block != null && !block.isEmpty()) section.putByteArray("BlockLight", block.getData());
			if (lightOn && sky != null && !sky.isEmpty()) section.putByteArray("SkyLight", sky.getData());
			if (!section.isEmpty()) {
				section.putByte("Y", (byte) y);
				sections.add(section);
			}
		}
		tag.put("sections", sections);
		if (lightOn) tag.putBoolean("isLightOn", true);
		ListTag blockEntities = new ListTag();
		for (BlockPos blockPos : chunk.getBlockEntitiesPos()) {
			CompoundTag entity = chunk.getBlockEntityNbtForSaving(blockPos, level.registryAccess());
			if (entity != null) blockEntities.add(entity);
		}
		tag.put("block_entities", blockEntities);
		if (chunk instanceof ProtoChunk proto && chunk.getPersistedStatus().getChunkType() == ChunkType.PROTOCHUNK) {
			ListTag entities = new ListTag();
			entities.addAll(proto.getEntities());
			tag.put("entities", entities);
		}
		// These three lists are always written empty in this stub, whereas Minecraft saves the
		// chunk's scheduled block and fluid ticks and its pending post-processing positions.
		tag.put("block_ticks", new ListTag());
		tag.put("fluid_ticks", new ListTag());
		tag.put("PostProcessing", new ListTag());
		CompoundTag heightmaps = new CompoundTag();
		chunk.getHeightmaps().forEach((type, map) -> {
			if (chunk.getPersistedStatus().heightmapsAfter().contains(type)) heightmaps.put(type.getSerializationKey(), new LongArrayTag(map.getRawData().clone()));
		});
		tag.put("Heightmaps", heightmaps);
		tag.put("structures", packStructureData(StructurePieceSerializationContext.fromLevel(level), pos, chunk.getAllStarts(), chunk.getAllReferences()));
		return tag;
	}

	private static CompoundTag packStructureData(StructurePieceSerializationContext context, ChunkPos pos, Map<Structure, StructureStart> starts, Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> references) {
		CompoundTag tag = new CompoundTag();
		CompoundTag startsTag = new CompoundTag();
		Registry<Structure> registry = context.registryAccess().registryOrThrow(Registries.STRUCTURE);
		starts.forEach((structure, start) -> startsTag.put(registry.getKey(structure).toString(), start.createTag(context, pos)));
		tag.put("starts", startsTag);
		CompoundTag referencesTag = new CompoundTag();
		references.forEach((structure, set) -> referencesTag.put(registry.getKey(structure).toString(), new LongArrayTag(set.toLongArray())));
		tag.put("References", referencesTag);
		return tag;
	}

	private static Map<Structure, StructureStart> unpackStructureStarts(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
		Map<Structure, StructureStart> map = new HashMap<>();
		Registry<Structure> registry = context.registryAccess().registryOrThrow(Registries.STRUCTURE);
		CompoundTag starts = tag.getCompound("starts");
		for (String key : starts.getAllKeys()) {
			Structure structure = registry.get(ResourceLocation.tryParse(key));
			if (structure == null) {
				LOGGER.error("Unknown structure start: {}", key);
				continue;
			}
			StructureStart start = StructureStart.loadStaticStart(context, starts.getCompound(key), seed);
			if (start != null) map.put(structure, start);
		}
		return map;
	}

	private static Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> unpackStructureReferences(ServerLevel level, CompoundTag tag) {
		Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> map = new HashMap<>();
		Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
		CompoundTag references = tag.getCompound("References");
		for (String key : references.getAllKeys()) {
			Structure structure = registry.get(ResourceLocation.tryParse(key));
			// Every saved position is kept, and an unknown structure is dropped without logging,
			// whereas Minecraft discards references to distant chunks and warns about both cases.
			if (structure != null) map.put(structure, new LongOpenHashSet(references.getLongArray(key)));
		}
		return map;
	}
}
