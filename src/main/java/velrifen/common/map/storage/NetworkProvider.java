/*
 * Implements IRegistryProvider for network transfer. Entity, block entity and block types travel
 * as numeric registry ids, and structures travel as resource locations. Each palette write begins
 * with a boolean: true is followed by the source section Y of a ReferencePalette, and false by an
 * id palette. Biome saving reads the running server's registry, while loading reads the client
 * connection's registry.
 */
package velrifen.common.map.storage;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.common.map.base.IBitPalette;
import velrifen.common.map.base.IDataPalette;
import velrifen.common.map.base.IRegistryProvider;
import velrifen.common.map.base.ReferencePalette;

public class NetworkProvider implements IRegistryProvider {

	/**
	 * Has no state, so one shared instance serves all callers.
	 */
	public static final IRegistryProvider INSTANCE = new NetworkProvider();

	@Override
	public int getId(EntityType<?> type) {
		return BuiltInRegistries.ENTITY_TYPE.getId(type);
	}

	@Override
	public int getId(BlockEntityType<?> type) {
		return BuiltInRegistries.BLOCK_ENTITY_TYPE.getId(type);
	}

	@Override
	public int getId(Block block) {
		return BuiltInRegistries.BLOCK.getId(block);
	}

	@Override
	public void saveStructure(ResourceLocation name, FriendlyByteBuf buffer) {
		buffer.writeResourceLocation(name);
	}

	@Override
	public void saveBlocks(IDataPalette<BlockState> blocks, FriendlyByteBuf buffer) {
		if (blocks instanceof ReferencePalette<BlockState> refPal) {
			buffer.writeBoolean(true);
			buffer.writeInt(refPal.sourceY());
			return;
		}
		buffer.writeBoolean(false);
		// Block::getId yields block state ids, which loadBlocks turns back into states with
		// Block::stateById.
		blocks.toPalette(Block::getId).write(buffer);
	}

	@Override
	public void saveBiomes(IDataPalette<ResourceLocation> biomes, FriendlyByteBuf buffer) {
		if (biomes instanceof ReferencePalette<ResourceLocation> refPal) {
			buffer.writeBoolean(true);
			buffer.writeInt(refPal.sourceY());
			return;
		}
		buffer.writeBoolean(false);
		// Throws if the server has no biome registry; the registry's numeric ids must match the
		// ids the client reads.
		Registry<Biome> registry = ServerLifecycleHooks.getCurrentServer().registryAccess().registryOrThrow(Registries.BIOME);
		// 0 marks a missing biome, real ids are shifted by one
		biomes.toPalette(t -> t == null ? 0 : registry.getId(registry.get(t)) + 1).write(buffer);
	}

	@Override
	public EntityType<?> getType(int id) {
		return BuiltInRegistries.ENTITY_TYPE.byId(id);
	}

	@Override
	public BlockEntityType<?> getEntity(int id) {
		return BuiltInRegistries.BLOCK_ENTITY_TYPE.byId(id);
	}

	@Override
	public Block getBlock(int id) {
		return BuiltInRegistries.BLOCK.byId(id);
	}

	@Override
	public ResourceLocation readStucture(FriendlyByteBuf buffer) {
		return buffer.readResourceLocation();
	}

	@Override
	public IDataPalette<BlockState> loadBlocks(FriendlyByteBuf buffer) {
		if (buffer.readBoolean()) {
			// The reference has no source palette yet; MapSection.resolveReferences supplies it
			// later by section Y.
			return new ReferencePalette<>(null, buffer.readInt());
		}
		return IBitPalette.load(buffer).toPalette(Block::stateById, BlockState[]::new);
	}

	@Override
	public IDataPalette<ResourceLocation> loadBiomes(FriendlyByteBuf buffer) {
		if (buffer.readBoolean()) {
			return new ReferencePalette<>(null, buffer.readInt());
		}
		Registry<Biome> registry = Minecraft.getInstance().getConnection().registryAccess().registryOrThrow(Registries.BIOME);
		// Reverses the +1 shift of saveBiomes: 0 becomes null, and a written 5 maps to the biome
		// at registry id 4.
		return IBitPalette.load(buffer).toPalette(id -> id == 0 ? null : registry.getKey(registry.byId(id - 1)), ResourceLocation[]::new);
	}

}
