/*
 * Deletes every saved chunk that lies outside a square of chunks around a center, where a chunk is
 * kept only if its x and z offsets are both within radius. It reads the dimension's region files
 * from disk instead of building a shape. A region file that lies wholly inside the square is
 * skipped. Otherwise each of its 1024 slots is checked, and chunks that exist and lie outside the
 * square are marked in a bitset for that region. The count of such chunks is the task size. It is
 * computed lazily, cached in cachedSize and saved as "cache", so a reloaded task does not scan
 * again; createTask overwrites it with the total from its own scan.
 */
package velrifen.common.deleter.tasks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.file.Path;
import java.util.BitSet;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import velrifen.base.api.TextUtil;
import velrifen.common.deleter.ChunkDeleter;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.IProcess;

public class DeletionExcess extends BaseDeletionTask{

    /**
     * Kept as a ChunkPos rather than a packed long, and converted only when written to NBT.
     */
    ChunkPos center;
    int radius;

    /**
     * -1 means not yet counted; write leaves out the "cache" key in that case.
     */
    long cachedSize = -1;

    public DeletionExcess(CompoundTag nbt){
        super(nbt);
        this.center = new ChunkPos(nbt.getLong("center"));
        this.radius = nbt.getInt("radius");
        // A stored count is restored only when the key is present, so an older compound without it
        // falls back to a fresh scan.
        this.cachedSize = nbt.contains("cache")?nbt.getLong("cache"):-1;
    }

    public DeletionExcess(String name, ResourceKey<Level> type, ChunkPos center, int radius) {
        super(name, type);
        this.center = center;
        this.radius = radius;
    }

    @Override
    public CompoundTag write(){
        CompoundTag nbt = super.write();
        nbt.putInt("radius", this.radius);
        nbt.putLong("center", this.center.toLong());
        if(this.cachedSize!=-1)
            nbt.putLong("cache", this.cachedSize);
        return nbt;
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public Component getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.excess");
    }

    @Override
    public int getMaxRadius() {
        return this.radius;
    }

    @Override
    public ChunkPos getCenter() {
        return this.center;
    }

    @Override
    public long getTaskSize() {
        // The first call scans every region file on disk; later calls return the stored count.
        if(this.cachedSize==-1)
            this.cachedSize=this.calculateCacheSize();
        return this.cachedSize;
    }

    @Override
    public void append(MutableComponent builder) {
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.excess"), builder, ChatFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", this.center.x, builder, ChatFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", this.center.z, builder, ChatFormatting.YELLOW);
        // The single radius is shown with the min_radius label, since it is the inner bound within
        // which chunks are kept.
        ITask.insert("task.chunk_pregen.min_radius", radius, builder, ChatFormatting.BLUE);
    }

    @Override
    public ChunkDeleter createTask(ServerLevel world, IProcess.PrepareProgress progress) {
        // Maps a packed region coordinate to a bitset of the chunk slots to delete in that region.
        Long2ObjectMap<BitSet> toDelete = new Long2ObjectOpenHashMap<>();
        var total = 0l;
        // Each region file counts as 1024 steps. Every file that is reached adds exactly 1024,
        // whether it was skipped, scanned or failed to open, so the value reaches the maximum
        // unless the loop stops early.
        progress.setMax(this.getRegionFiles().size()*1024l);
        RegionStorageInfo info = new RegionStorageInfo(this.getAccess().getLevelId(), this.getDimension(),"chunk");
        for(var subFile: this.getRegionFiles()){
            // Once progress is no longer alive, the remaining files are not visited; the map and
            // cachedSize then reflect only the files scanned so far.
            if(!progress.isAlive())
                break;
            // Region files are named "r.X.Z.mca". Shifting X and Z left by 5 gives the region's
            // first chunk, taken relative to the center: r.1.-1.mca with center (0,0) gives minX
            // 32 and minZ -32.
            var name = subFile.getFileName().toString().split("\\.");
            int minX = (Integer.parseInt(name[1])<<5)-this.center.x;
            int minZ = (Integer.parseInt(name[2])<<5)-this.center.z;
            // A region whose span from min to min+32 lies within the square is left alone: with
            // radius 64 and center (0,0), r.0.0 has 0 >= -64 and 32 <= 64, so it is skipped.
            if(minX>=-radius&&minX+32<=radius&&minZ>=-radius&&minZ+32<=radius)
                progress.growValue(1024);
            else {
                // A file that fails to open or read is printed and still counted as done, and adds
                // nothing to the map.
                try (RegionFile file = new RegionFile(info, subFile, subFile.getParent(), false)) {
                    var set = new BitSet(1024);
                    // i walks row-major: i % 32 is the local x and i / 32 the local z, e.g. i = 33
                    // is (1,1); the deleter's set takes the PosMath.chunkInRegion layout.
                    for (int i = 0; i < 1024; i++) {
                        int x = i % 32 + minX;
                        int z = i / 32 + minZ;
                        // A chunk is outside the square once either offset exceeds radius in
                        // either direction.
                        if (x > radius || x < -radius || z > radius || z < -radius)
                            if (file.hasChunk(new ChunkPos(i % 32, i / 32))) {
                                // Local x goes into the high five bits and z into the low five: i
                                // = 1 (x 1, z 0) sets bit 32.
                                set.set((i % 32) << 5 | i / 32);
                                total++;
                            }
                    }
                    // Regions with nothing to delete are left out, so the deleter never sees them.
                    if (!set.isEmpty()) {
                        // Adding the center back and shifting right by 5 recovers the region
                        // coordinate from the file name: minX 32 with center x 0 gives 1.
                        toDelete.put(ChunkPos.asLong((minX + this.center.x) >> 5, (minZ + this.center.z) >> 5), set);
                    }
                    progress.growValue(1024);
                } catch (Exception e) {
                    e.printStackTrace();
                    progress.growValue(1024);
                }
            }
        }
        // The cache is replaced by this scan's count, so getTaskSize afterward matches what was
        // handed to the deleter.
        this.cachedSize = total;
        return new ChunkDeleter(this.type, this.getSaveFile(),world).init(toDelete, this.center, progress);
    }

    /**
     * Uses the same inside-square tests as createTask but only counts: it reports no progress,
     * never stops early, and a file that fails to read adds nothing.
     */
    private long calculateCacheSize(){
        RegionStorageInfo info = new RegionStorageInfo(this.getAccess().getLevelId(), this.getDimension(),"chunk");
        long total = 0;
        for(var subFile: this.getRegionFiles()){
            var name = subFile.getFileName().toString().split("\\.");
            int minX = (Integer.parseInt(name[1])<<5)-this.center.x;
            int minZ = (Integer.parseInt(name[2])<<5)-this.center.z;
            if(minX>=-radius&&minX+32<=radius&&minZ>=-radius&&minZ+32<=radius)
                continue;
            try (RegionFile file = new RegionFile(info, subFile, subFile.getParent(), false)) {
                for (int i = 0; i < 1024; i++) {
                    int x = i % 32 + minX;
                    int z = i / 32 + minZ;
                    if (x > radius || x < -radius || z > radius || z < -radius)
                        if (file.hasChunk(new ChunkPos(i % 32, i / 32))) {
                            total++;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return total;
    }
}
