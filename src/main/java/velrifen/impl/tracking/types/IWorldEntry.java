/*
 * Common contract for tracked world statistic entries, plus a numeric type id that picks the
 * implementation: 0 tile, 1 entity type, 2 biome, 3 block. byId yields a constructor that reads an
 * entry from a PacketBuffer, while byChunk and byLevel run that type's scan.
 */
package velrifen.impl.tracking.types;

import java.util.List;
import java.util.function.Function;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

import velrifen.impl.tracking.WorldTracker;

public interface IWorldEntry {
    ITextComponent getName();

    ResourceLocation getKey();

    int getCount();

    void write(PacketBuffer buffer);

    boolean canDelete(boolean chunk);

    int deleteWorld(WorldTracker tracker, EntityPlayer player);

    int deleteChunk(WorldTracker tracker, long position);

    /**
     * Sums the counts of all entries; an empty list gives 0, and counts 3 and 5 give 8.
     */
    static int count(List<IWorldEntry> list)
    {
        int result = 0;
        for(int i = 0, m = list.size(); i < m; i++)
            result += list.get(i).getCount();
        return result;
    }

    /**
     * Returns a reader to apply later to a buffer; an unknown id throws at once, before any bytes
     * are read.
     */
    static Function<PacketBuffer, IWorldEntry> byId(int id)
    {
        switch (id)
        {
            case 0: return TileEntry::new;
            case 1: return EntityTypeEntry::new;
            case 2: return BiomeEntry::new;
            case 3: return BlockEntry::new;
        }
        throw new IllegalStateException("Unknown Type!");
    }

    static List<IWorldEntry> byChunk(int id, Chunk chunk)
    {
        switch (id)
        {
            case 0: return TileEntry.getChunk(chunk);
            case 1: return EntityTypeEntry.getChunk(chunk);
            case 2: return BiomeEntry.getChunk(chunk);
            case 3: return BlockEntry.getChunk(chunk);
        }
        throw new IllegalStateException("Unsupported Type");
    }

    /**
     * Id 2 has no case here, so byLevel(2, level) throws IllegalStateException like any unknown
     * id.
     */
    static List<IWorldEntry> byLevel(int id, WorldServer level)
    {
        switch (id)
        {
            case 0: return TileEntry.getLevel(level);
            case 1: return EntityTypeEntry.getLevel(level);
            case 3: return BlockEntry.getLevel(level);
        }
        throw new IllegalStateException("Unsupported Type");
    }
}
