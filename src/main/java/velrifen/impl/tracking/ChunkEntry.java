/*
 * Holds a snapshot of one chunk: a packed long position, four lists of IWorldEntry keyed by index
 * 0 to 3, and a random-tick count. fromChunk fills the lists from a live Chunk through
 * IWorldEntry.byChunk. write emits the position, then for each index a size and its entries, then
 * the count. fromNetwork reads that same layout back. The getters treat list 0 as tile entries, 1
 * as entities and 3 as blocks.
 */
package velrifen.impl.tracking;

import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.RegistryNamespaced;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import velrifen.impl.misc.FilePos;
import velrifen.impl.tracking.types.IWorldEntry;
import velrifen.impl.tracking.types.TileEntry;

public class ChunkEntry
{
	/**
	 * Read by reflection from TileEntity's private static field, trying the name "REGISTRY" and
	 * then "field_190562_f".
	 */
	public static final RegistryNamespaced<ResourceLocation, Class<? extends TileEntity>> REGISTRY = (RegistryNamespaced<ResourceLocation, Class<? extends TileEntity>>) ReflectionHelper.getPrivateValue(TileEntity.class, null, "REGISTRY", "field_190562_f");
	long pos;
	/**
	 * The getters and write call data.get for keys 0 to 3 directly, so all four keys must be
	 * present, as both factories ensure.
	 */
	Int2ObjectMap<List<IWorldEntry>> data;
	int randomTicking;

	public ChunkEntry(long pos, Int2ObjectMap<List<IWorldEntry>> data, int randomTicking)
	{
		this.pos = pos;
		this.data = data;
		this.randomTicking = randomTicking;
	}

	/**
	 * Measures from the chunk centre, chunk coordinate << 4 plus 8. For chunk (2, 0) the centre is
	 * (40, 8), and position (43, 12) gives sqrt(9 + 16) = 5, truncated by the int cast.
	 */
	public int getDistance(BlockPos position)
	{
		int x = position.func_177958_n() - ((FilePos.getX(pos) << 4) + 8);
		int z = position.func_177952_p() - ((FilePos.getZ(pos) << 4) + 8);
		// x*x + z*z is computed in long arithmetic so distant positions do not overflow.
		return (int) Math.sqrt((long) x * x + (long) z * z);
	}

	public int getX()
	{
		return FilePos.getX(pos);
	}

	public int getZ()
	{
		return FilePos.getZ(pos);
	}

	public long getPos()
	{
		return pos;
	}

	public <T extends IWorldEntry> List<T> get(int type, Class<T> clz)
	{
		// The result is a lazy view that casts each element only when it is read, so a wrong clz
		// fails with ClassCastException on access, not here.
		return Lists.transform(data.get(type), clz::cast);
	}

	public int getTypes(int type)
	{
		return data.get(type).size();
	}

	public int getTiles()
	{
		return IWorldEntry.count(data.get(0));
	}

	public int getTickingTiles()
	{
		int total = 0;
		// Every list-0 entry is cast to TileEntry, and only ticking ones add their count.
		for (TileEntry entry : Lists.transform(data.get(0), TileEntry.class::cast))
		{
			if (entry.isTicking())
				total += entry.getCount();
		}
		return total;
	}

	public int getEntities()
	{
		return IWorldEntry.count(data.get(1));
	}

	public int getBlocks()
	{
		return IWorldEntry.count(data.get(3));
	}

	public int getTickingBlocks()
	{
		return randomTicking;
	}

	public void write(PacketBuffer buffer)
	{
		buffer.writeLong(pos);
		for (int i = 0; i < 4; i++)
		{
			List<IWorldEntry> entries = data.get(i);
			// The size must come before the entries because fromNetwork reads it to know how many
			// entries to decode.
			buffer.func_150787_b(entries.size());
			entries.forEach(entry -> entry.write(buffer));
		}
		buffer.func_150787_b(randomTicking);
	}

	public static ChunkEntry fromNetwork(PacketBuffer buffer)
	{
		Int2ObjectMap<List<IWorldEntry>> data = new Int2ObjectLinkedOpenHashMap<>();
		long pos = buffer.readLong();
		for (int i = 0; i < 4; i++)
		{
			List<IWorldEntry> list = new ObjectArrayList<>();
			// IWorldEntry.byId(i) selects the decoder for list i, so list order must match write.
			Function<PacketBuffer, IWorldEntry> creator = IWorldEntry.byId(i);
			int size = buffer.func_150792_a();
			for (int j = 0; j < size; j++)
			{
				list.add(creator.apply(buffer));
			}
			data.put(i, list);
		}
		// The random-tick count is read last, after the four lists, as write emits it.
		return new ChunkEntry(pos, data, buffer.func_150792_a());
	}

	public static ChunkEntry fromChunk(Chunk chunk)
	{
		Int2ObjectMap<List<IWorldEntry>> data = new Int2ObjectLinkedOpenHashMap<>();
		int randomCount = 0;
		for (int i = 0; i < 4; i++)
		{
			data.put(i, IWorldEntry.byChunk(i, chunk));
		}
		for (ExtendedBlockStorage storage : chunk.func_76587_i())
		{
			// Null sections, and sections failing either check, add nothing to the count.
			if (storage != null && !storage.func_76663_a() && storage.func_76675_b())
			{
				// Sum up the private random tick counter of every section that needs random ticks
				int value = ReflectionHelper.getPrivateValue(ExtendedBlockStorage.class, storage, "tickRefCount", "field_76683_c");
				randomCount += value;
			}
		}
		// The chunk's two coordinate fields are packed with FilePos.asLong, which getX and getZ
		// unpack.
		return new ChunkEntry(FilePos.asLong(chunk.func_76632_l().field_77276_a, chunk.func_76632_l().field_77275_b), data, randomCount);
	}

}
