/*
 * Deletes chunks that lie outside a square of the given radius around a center and whose saved
 * data marks them as proto-chunks or as inhabited no longer than timeOut. createTask scans region
 * files on a thread pool, one future per file, and merges each per-region BitSet into a map keyed
 * by region before handing that map to ChunkDeleter. getTaskSize counts existing chunks outside
 * the square on first use and caches the count. The cache is kept in NBT, and createTask replaces
 * it with the number of chunks it actually marked.
 */
package velrifen.common.deleter.tasks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.DataInputStream;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import velrifen.base.api.TextUtil;
import velrifen.common.deleter.ChunkDeleter;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.IProcess;

public class DeletionTimeOut extends BaseDeletionTask{
    ChunkPos center;
    int radius;
    long timeOut;
    /**
     * -1 means not yet computed; write() leaves the key out in that case, and the NBT constructor
     * restores -1 when the key is absent.
     */
    long cachedSize = -1;

    public DeletionTimeOut(CompoundTag nbt)
    {
        super(nbt);
        this.center = new ChunkPos(nbt.getLong("center"));
        this.radius = nbt.getInt("radius");
        this.timeOut = nbt.getLong("time");
        this.cachedSize = nbt.contains("cache") ? nbt.getLong("cache") : -1;
    }

    public DeletionTimeOut(String name, ResourceKey<Level> type, ChunkPos center, int radius, long timeOut) {
        super(name, type);
        this.center = center;
        this.radius = radius;
        this.timeOut = timeOut;
    }

    @Override
    public CompoundTag write() {
        CompoundTag nbt = super.write();
        nbt.putInt("radius", radius);
        nbt.putLong("time", timeOut);
        nbt.putLong("center", center.toLong());
        if(cachedSize != -1)
            nbt.putLong("cache", cachedSize);
        return nbt;
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.timeout");
    }


    @Override
    public int getMaxRadius() {
        return radius;
    }


    @Override
    public ChunkPos getCenter() {
        return center;
    }

    @Override
    public long getTaskSize() {
        // The assignment inside the conditional stores the count, so the region files are read
        // only the first time.
        return cachedSize == -1 ? cachedSize = calculateCacheSize() : cachedSize;
    }

    @Override
    public void append(MutableComponent builder) {
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.timeout"), builder, ChatFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.timeout", timeOut, builder, ChatFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", center.x, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", center.z, builder, ChatFormatting.YELLOW);
        // The single radius is displayed under the min_radius label.
        ITask.insert("task.chunk_pregen.min_radius", radius, builder, ChatFormatting.BLUE);
    }

    @Override
    public ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress)
    {
        List<Future<ScanResult>> list = new ObjectArrayList<>();
        // The pool is sized to the processor count.
        ExecutorService service =  Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // Every region file holds 32*32 = 1024 chunk slots; skipped and scanned files both add
        // 1024 in total, so the value reaches the maximum.
        progress.setMax(getRegionFiles().size() * 1024L);

        // The RegionFile constructor requires this info, built from the level id and dimension.
        RegionStorageInfo info = new RegionStorageInfo(getAccess().getLevelId(), getDimension(), "chunk");

        for(Path subFile : getRegionFiles())
        {
            // Region file names are dot separated with region x and z at indices 1 and 2. Shifting
            // left by 5 gives the first chunk coordinate, made relative to the center, e.g. region
            // x 2 with center x 10 gives 64 - 10 = 54.
            String[] name = subFile.getFileName().toString().split("\\.");
            final int minX = (Integer.parseInt(name[1]) << 5) - center.x;
            final int minZ = (Integer.parseInt(name[2]) << 5) - center.z;

            // The whole region lies inside the square, so nothing in it can be deleted; it is
            // skipped and credited 1024 progress at once.
            if(minX >= -radius && minX+32 <= radius && minZ >= -radius && minZ+32 <= radius)
            {
                progress.growValue(1024);
                continue;
            }
            list.add(service.submit(() -> {
                // If the process was already stopped, the region yields an empty result.
                if(progress.isAlive())
                {
                    // The region key of the delete map: the file's region coordinates.
                    long result = ChunkPos.asLong((minX + center.x) >> 5,(minZ + center.z) >> 5);
                    BitSet set = new BitSet(1024);

                    try (RegionFile region = new RegionFile(info, subFile, subFile.getParent(), false)) {
                        // Stops partway through the region if the process is stopped.
                        for (int i = 0; i < 32*32 && progress.isAlive(); i++) {
                            // i runs row by row: i % 32 is local x and i / 32 is local z, and
                            // adding minX/minZ makes them relative to the center.
                            int x = (i % 32) + minX;
                            int z = (i / 32) + minZ;
                            ChunkPos pos = new ChunkPos(i % 32, i / 32);
                            // Only chunks strictly outside the square that exist in the file are
                            // read, so the NBT read in canBeDeleted is skipped for the rest.
                            if((x > radius || x < -radius || z > radius || z < -radius) && region.hasChunk(pos) && canBeDeleted(region, pos))
                                set.set((i % 32) << 5 | i / 32);
                            progress.growValue(1);
                        }
                    } catch (Exception e) {
                        // On failure the result keeps whatever bits were set before the error.
                        e.printStackTrace();
                    }
                    return new ScanResult(result, set);
                }
                else
                    return new ScanResult(ChunkPos.asLong((minX + center.x) >> 5,(minZ + center.z) >> 5), new BitSet());
            }));
        }
        // Accepts no new tasks; already submitted scans keep running.
        service.shutdown();
        long total = 0;
        Long2ObjectMap<BitSet> toDelete = new Long2ObjectOpenHashMap<>();

        // Polls every 5 ms, merging finished futures; i-- revisits the index that the removal
        // shifted into.
        while(progress.isAlive() && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isDone()) {
                    try {
                        total += list.remove(i--).get().apply(toDelete);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                Thread.sleep(5);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        service.shutdown();
        // If stopped with scans still pending, cancel them and interrupt the workers.
        if(!progress.isAlive() && list.size() > 0)
        {
            for(Future<ScanResult> entry : list)
                entry.cancel(true);
            service.shutdownNow();
        }
        // The cached size becomes the count actually marked, which later getTaskSize calls return.
        this.cachedSize = total;
        // If the process was stopped, the map holds only the regions merged before that.
        return new ChunkDeleter(type, this.getSaveFile(), world).init(toDelete, this.center, progress);
    }

    /**
     * True for a proto-chunk or for a chunk with InhabitedTime at or below timeOut. Missing data,
     * unreadable data or any exception gives false, so such a chunk is kept.
     */
    public boolean canBeDeleted(RegionFile file, ChunkPos pos)
    {
        try(DataInputStream stream = file.getChunkDataInputStream(pos))
        {
            if(stream == null)
                return false;

            CompoundTag nbt = NbtIo.read(stream);
            return nbt != null && (ChunkSerializer.getChunkTypeFromTag(nbt) == ChunkType.PROTOCHUNK || nbt.getLong("InhabitedTime") <= this.timeOut);
        }
        catch (Exception e){}
        return false;
    }

    /**
     * Uses the same region skip and outside-square test as createTask but does not call
     * canBeDeleted, so it can count more chunks than createTask marks.
     */
    private long calculateCacheSize()
    {
        RegionStorageInfo info = new RegionStorageInfo(getAccess().getLevelId(), getDimension(), "chunk");

        long total = 0;
        for(Path subFile : getRegionFiles())
        {
            String[] name = subFile.getFileName().toString().split("\\.");
            final int minX = (Integer.parseInt(name[1]) << 5) - center.x;
            final int minZ = (Integer.parseInt(name[2]) << 5) - center.z;

            if(minX >= -radius && minX+32 <= radius && minZ >= -radius && minZ+32 <= radius)
            {
                continue;
            }

            try (RegionFile file = new RegionFile(info, subFile, subFile.getParent(), false))
            {
                for(int i = 0; i < 32*32; i++)
                {
                    int x = (i%32) + minX;
                    int z = (i/32) + minZ;
                    if((x > radius || x < -radius || z > radius || z < -radius) && file.hasChunk(new ChunkPos(i%32, i/32)))
                        total++;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return total;
    }

    /**
     * Per region scan result: the region key and a bitset of local chunk indices (x * 32 + z, the
     * PosMath.chunkInRegion layout) to delete.
     */
    static class ScanResult{
        long pos;
        BitSet set;

        public ScanResult(long pos, BitSet set)
        {
            this.pos = pos;
            this.set = set;
        }

        /**
         * Empty sets add no entry, so only regions with chunks to delete appear in the map.
         * Returns the number of chunks added.
         */
        public long apply(Long2ObjectMap<BitSet> map)
        {
            if(!set.isEmpty()) {
                map.put(pos, set);
                return set.cardinality();
            }
            return 0;
        }
    }
}
