// Stand-in for Minecraft's ClientboundLevelChunkPacketData: a chunk's heightmaps, sections (block states, biomes) and block entities as the chunk packet carries them.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientboundLevelChunkPacketData {
	private final CompoundTag heightmaps = new CompoundTag();
	private final byte[] buffer;
	private final List<BlockEntityInfo> blockEntitiesData = new ArrayList<>();

	public ClientboundLevelChunkPacketData(LevelChunk chunk) {
		// Every heightmap the chunk holds is copied. Minecraft's packet keeps only the types meant
		// for the client.
		chunk.getHeightmaps().forEach((type, map) -> this.heightmaps.putLongArray(type.getSerializationKey(), map.getRawData()));
		IdMap<Holder<Biome>> biomes = chunk.getLevel().registryAccess().registryOrThrow(Registries.BIOME).asHolderIdMap();
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		for (LevelChunkSection section : chunk.getSections()) {
			// Per section: whether it is all air, the block state ids unless it is, then the 4x4x4 biome ids.
			buf.writeBoolean(section.hasOnlyAir());
			// Minecraft writes each section as a block count plus paletted containers, so this raw
			// per-block layout belongs to this stub alone.
			if (!section.hasOnlyAir()) for (int i = 0; i < 4096; i++) buf.writeVarInt(Block.getId(section.getBlockState(i & 15, i >> 8, i >> 4 & 15)));
			for (int i = 0; i < 64; i++) buf.writeVarInt(biomes.getId(section.getNoiseBiome(i & 3, i >> 4, i >> 2 & 3)));
		}
		this.buffer = new byte[buf.readableBytes()];
		buf.readBytes(this.buffer);
		for (BlockEntity entity : chunk.getBlockEntities().values()) {
			BlockPos pos = entity.getBlockPos();
			// The tags here come from saveWithFullMetadata. Minecraft sends each block entity's
			// update tag, and null when that tag is empty.
			this.blockEntitiesData.add(new BlockEntityInfo((pos.getX() & 15) << 4 | pos.getZ() & 15, pos.getY(), entity.getType(), entity.saveWithFullMetadata(chunk.getLevel().registryAccess())));
		}
	}

	public FriendlyByteBuf getReadBuffer() {
		return new FriendlyByteBuf(Unpooled.wrappedBuffer(this.buffer));
	}

	public CompoundTag getHeightmaps() {
		return this.heightmaps;
	}

	public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
		return output -> {
			for (BlockEntityInfo info : this.blockEntitiesData) output.accept(new BlockPos((chunkX << 4) + (info.packedXZ >> 4), info.y, (chunkZ << 4) + (info.packedXZ & 15)), info.type, info.tag);
		};
	}

	private record BlockEntityInfo(int packedXZ, int y, BlockEntityType<?> type, CompoundTag tag) {
	}

	@FunctionalInterface
	public interface BlockEntityTagOutput {
		void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
	}
}
