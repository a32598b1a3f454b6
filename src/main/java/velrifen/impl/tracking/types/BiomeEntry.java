/*
 * Counts the biome ids stored in a chunk and reports them as BiomeEntry values, which resolve
 * their names through the Forge biome registry. Biome entries refuse deletion, and their delete
 * methods remove nothing.
 */
package velrifen.impl.tracking.types;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

import velrifen.impl.tracking.WorldTracker;

public class BiomeEntry extends BaseWorldEntry {

	public BiomeEntry(PacketBuffer buf) {
		super(buf);
	}

	public BiomeEntry(int id, int count) {
		super(id, count);
	}

	@Override
	protected ResourceLocation getKey(int id) {
		return ((ForgeRegistry<Biome>) ForgeRegistries.BIOMES).getValue(id).getRegistryName();
	}

	public static List<IWorldEntry> getChunk(Chunk chunk) {
		Counter<Biome> counter = new Counter<>();
		// Each byte is masked with 255 to read it as an unsigned registry id, so a stored -1
		// becomes 255 and is never looked up as a negative id.
		for (byte biome : chunk.func_76605_m()) {
			counter.add(((ForgeRegistry<Biome>) ForgeRegistries.BIOMES).getValue(biome & 255));
		}
		return counter.map((biome, amount) -> {
			return new BiomeEntry(getId(ForgeRegistries.BIOMES, biome), amount);
		});
	}

	@Override
	public boolean canDelete(boolean chunk) {
		return false;
	}

	@Override
	public int deleteWorld(WorldTracker tacker, EntityPlayer player) {
		return 0;
	}

	@Override
	public int deleteChunk(WorldTracker tracker, long position) {
		return 0;
	}

}
