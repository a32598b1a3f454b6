/*
 * Holds a snapshot of one chunk: its packed position, lists of tracked world entries under the
 * integer type keys 0 to 3, and a total of random-ticking blocks. fromChunk builds it from a
 * loaded LevelChunk. write and fromNetwork carry it across a RegistryFriendlyByteBuf in one fixed
 * order, and the getters read counts back out of the lists. Both factories fill every key from 0
 * to 3, and the getters and write depend on that because they look lists up without a null check.
 */
package velrifen.common.tracker;

import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import velrifen.base.mixins.common.chunk.ChunkSectionMixin;
import velrifen.common.tracker.types.IWorldEntry;
import velrifen.common.tracker.types.TileEntry;

public class ChunkEntry
{
    //[+]================================================================================[+]
    //[|]                                    PROPERTIES                                  [|]
    //[+]================================================================================[+]
    long pos;
    /**
     * Maps a type key to its entry list. getTiles casts the key 0 entries to TileEntry,
     * getEntities reads key 1 and getBlocks reads key 3.
     */
    Int2ObjectMap<List<IWorldEntry>> data;
    /**
     * When built by fromChunk, this is the sum of getTickingBlocksCount over the chunk's non-air,
     * randomly ticking sections; when built by fromNetwork, it is whatever value the buffer
     * carried.
     */
    int randomTicking;

    //[+]================================================================================[+]
    //[|]                                     CONSTRUCTOR                                [|]
    //[+]================================================================================[+]
    public ChunkEntry(long position, Int2ObjectMap<List<IWorldEntry>> entries, int tickingTiles)
    {
        pos = position;
        data = entries;
        randomTicking = tickingTiles;
    }
    
    /**
     * Gives the horizontal distance from dest to the middle of this chunk, and ignores height by
     * copying dest's Y. For chunk (1, 2) the center is x (1<<4)+8 = 24 and z (2<<4)+8 = 40, so a
     * dest at x 27, z 44 has offsets 3 and 4 and a result of 5.
     */
    public int getDistance(BlockPos dest)
    {
        BlockPos blockpos = new BlockPos(
        (ChunkPos.getX(pos) << 4) + 8,
        dest.getY(),
        (ChunkPos.getZ(pos) << 4) + 8
        );
        int i = dest.getX() - blockpos.getX();
        int j = dest.getZ() - blockpos.getZ();
        // Truncated to int; the squares are summed as long so far offsets do not overflow.
        return (int)Math.sqrt((long) i * i + (long) j * j);
    }
    
    public int getX()
    {
        return ChunkPos.getX(pos);
    }
    
    public int getZ()
    {
        return ChunkPos.getZ(pos);
    }
    
    public long getPos()
    {
        return pos;
    }
    
    //[+]================================================================================[+]
    //[|]                                    INTERFACE                                   [|]
    //[+]================================================================================[+]
    @SuppressWarnings("unchecked")
    public <T extends IWorldEntry> List<T> get(int type, Class<T> clz)
    {
        // Lists.transform returns a lazy view, so each element is cast only when it is read. A
        // wrong class therefore throws ClassCastException at that point, not here.
        return Lists.transform(data.get(type), entry -> clz.cast(entry));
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
        int count = 0;
        
        // Every entry under key 0 must be a TileEntry or the cast fails during iteration. Each
        // ticking entry adds its own count, not just 1.
        for (TileEntry ent : Lists.transform(data.get(0), TileEntry.class::cast))
        {
            if (ent.isTicking()) count += ent.getCount();
        }
        return count;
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
    
    //[+]================================================================================[+]
    //[|]                                       NETWORK                                  [|]
    //[+]================================================================================[+]
    public void write(RegistryFriendlyByteBuf buffer)
    {
        // fromNetwork reads in exactly this order: position, then for keys 0 to 3 a size followed
        // by that many entries, then the ticking total. Changing one side without the other
        // misreads everything after the change.
        buffer.writeLong(pos);
        
        for (int i = 0; i < 4; i++)
        {
            var list = data.get(i);
            
            buffer.writeVarInt(list.size());
            list.forEach(entry -> entry.write(buffer));
        }
        buffer.writeVarInt(randomTicking);
    }
    
    public static ChunkEntry fromNetwork(RegistryFriendlyByteBuf buffer)
    {
        var data = new Int2ObjectLinkedOpenHashMap<List<IWorldEntry>>();
        var pos = buffer.readLong();
        
        for (int i = 0; i < 4; i++)
        {
            List<IWorldEntry> list = new ObjectArrayList<>();
            // The reader for each list is chosen by its key index, so entries are read back only
            // under the key they were written under.
            Function<RegistryFriendlyByteBuf, IWorldEntry> creator = IWorldEntry.byId(i);

            int size = buffer.readVarInt();
            
            for (int j = 0; j < size; j++)
            {
                list.add(creator.apply(buffer));
            }
            data.put(i, list);
        }
        return new ChunkEntry(pos, data, buffer.readVarInt());
    }
    
    //[+]================================================================================[+]
    //[|]                                         UTIL                                   [|]
    //[+]================================================================================[+]
    public static ChunkEntry fromChunk(LevelChunk chunk)
    {
        var map = new Int2ObjectLinkedOpenHashMap<List<IWorldEntry>>();
        int randomTicking = 0;
        
        // Filling all four keys means later getters and write never meet a missing list.
        for (int i = 0; i < 4; i++)
        {
            map.put(i, IWorldEntry.byChunk(i, chunk));
        }
        
        for (LevelChunkSection section : chunk.getSections())
        {
            // Only sections that hold non-air blocks and report random ticking are summed, and the
            // cast expects every section to be a ChunkSectionMixin.
            if (!section.hasOnlyAir() && section.isRandomlyTickingBlocks())
            {
                randomTicking += ((ChunkSectionMixin)section).getTickingBlocksCount();
            }
        }
        return new ChunkEntry(chunk.getPos().toLong(), map, randomTicking);
    }
}
