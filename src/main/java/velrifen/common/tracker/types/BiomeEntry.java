/*
 * Counts biomes in a chunk by their id in the level's biome registry, for display only: canDelete
 * is false and both delete methods remove nothing and return 0. getChunk tallies biome holders
 * across the chunk's sections and converts them to ids through the registry's holder id map. A
 * chunk whose level is not a ServerLevel yields an empty list.
 */
package velrifen.common.tracker.types;

import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import velrifen.common.tracker.WorldTracker;

public class BiomeEntry extends BaseWorldEntry {

	public BiomeEntry(FriendlyByteBuf buf) {
		super(buf);
	}
	
	public BiomeEntry(int id, int count) {
		super(id, count);
	}

	@Override
	protected ResourceLocation getKey(int id, RegistryAccess registry) {
		Registry<Biome> subRegistry = registry.registryOrThrow(Registries.BIOME);
		// Resolves the id back through byId then getKey, so ids must come from the same registry's
		// id map used in getChunk.
		return subRegistry.getKey(subRegistry.byId(id));
	}
	
	public static List<IWorldEntry> getChunk(LevelChunk chunk){
		Level level = chunk.getLevel();
		if (level instanceof ServerLevel) {
			Counter<Holder<Biome>> counter = new Counter<>();
			for (LevelChunkSection section : chunk.getSections())
				section.getBiomes().count((holder, count) -> counter.add(holder, count));
			IdMap<Holder<Biome>> biome = ((ServerLevel) level).registryAccess().registryOrThrow(Registries.BIOME).asHolderIdMap();
			// biome.getId assigns the id that getKey later reads back with byId.
			return counter.map((holder, count) -> new BiomeEntry(biome.getId(holder), count));
		}
		return ObjectLists.emptyList();
	}

	@Override
	public boolean canDelete(boolean chunk) {
		return false;
	}

	@Override
	public int deleteWorld(WorldTracker tacker, Player player) {
		return 0;
	}

	@Override
	public int deleteChunk(WorldTracker tracker, long position) {
		return 0;
	}

}
