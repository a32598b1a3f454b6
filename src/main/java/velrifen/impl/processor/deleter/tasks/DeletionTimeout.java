/*
 * Picks chunks to delete that lie outside a square of the given radius around a centre and whose
 * stored InhabitedTime is at most the timeout. createTask goes through the task's region files and
 * skips regions that lie wholly inside the square. In every other region it checks each of the
 * 1024 chunk slots, reads qualifying chunks through canBeDeleted, and gathers one bit set per
 * region for the DeleteProcess. getTaskSize counts saved chunks outside the square on first use
 * and caches the result. createTask later replaces that cache with the number actually chosen, and
 * write saves it under "cache" once it is known.
 */
package velrifen.impl.processor.deleter.tasks;

import java.io.DataInputStream;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.storage.RegionFile;

import velrifen.base.api.TextUtil;
import velrifen.impl.misc.FilePos;
import velrifen.impl.processor.PrepareProgress;
import velrifen.impl.processor.deleter.DeleteProcess;
import velrifen.impl.processor.generator.tasks.ITask;

public class DeletionTimeout extends BaseDeletionTask {
    long center;
    int radius;
    long timeOut;
    /**
     * -1 means not counted yet; write then leaves out the "cache" key, and the NBT constructor
     * restores -1 when that key is absent.
     */
    long cachedSize = -1;

    public DeletionTimeout(String name, int dim, FilePos center, int rad, long timeOut){
        super(name, dim);
        this.center = center.asLong();
        this.radius = rad;
        this.timeOut = timeOut;
    }

    public DeletionTimeout(NBTTagCompound nbt){
        super(nbt);
        this.center = nbt.func_74763_f("center");
        this.radius = nbt.func_74762_e("radius");
        this.timeOut = nbt.func_74763_f("time");
        this.cachedSize = nbt.func_74764_b("cache") ? nbt.func_74763_f("cache") : -1;
    }

    @Override
    public NBTTagCompound write() {
        NBTTagCompound nbt = super.write();
        nbt.func_74772_a("center", this.center);
        nbt.func_74768_a("radius", radius);
        nbt.func_74772_a("time", timeOut);
        if(cachedSize != -1L) nbt.func_74772_a("cache", cachedSize);
        return nbt;
    }

    @Override
    public byte getId() {
        return 15;
    }

    @Override
    public ITextComponent getShapeName() {
        return TextUtil.translate("task.chunk_pregen.shape_type.timeout");
    }

    @Override
    public ChunkPos getCenter() {
        return new ChunkPos(FilePos.getX(center), FilePos.getZ(center));
    }

    @Override
    public int getMaxRadius() {
        return radius;
    }

    @Override
    public long getTaskSize() {
        long calculateCacheSize;
        // The first call scans every region file; later calls, and calls after createTask or a
        // reload with a cached value, return the stored count.
        if(cachedSize == -1) cachedSize = calculateCacheSize = calculateCacheSize();
        else calculateCacheSize = cachedSize;
        return calculateCacheSize;
    }

    @Override
    protected void append(ITextComponent builder) {
        ITask.insert("task.chunk_pregen.task_type", TextUtil.translate("task.chunk_pregen.shape_type.timeout"), builder, TextFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.timeout", timeOut, builder, TextFormatting.DARK_PURPLE);
        ITask.insert("task.chunk_pregen.x_coord", FilePos.getX(center), builder, TextFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.z_coord", FilePos.getZ(center), builder, TextFormatting.YELLOW);
        ITask.insert("task.chunk_pregen.min_radius", radius, builder, TextFormatting.BLUE);
    }

    @Override
    protected DeleteProcess createTask(WorldServer world, Path folder, PrepareProgress progress) {
        // Keys are packed region coordinates; the linked map keeps regions in the order they were
        // scanned.
        final Map<Long, BitSet> toDelete = new LinkedHashMap<>();
        long total = 0;
        // A region holds 32 × 32 = 1024 chunk slots, so progress counts slots; each region that is
        // skipped or scanned without error adds 1024.
        progress.setMax(getRegionFiles().size() * 1024L);
        int xPos = FilePos.getX(center);
        int zPos = FilePos.getZ(center);
        for(Path subFile: getRegionFiles()){
            // When progress is no longer alive the loop stops, and the regions gathered so far
            // still go into the DeleteProcess.
            if(!progress.isAlive()) break;
            // Region file names are split on dots; parts 1 and 2 are the region's x and z, so a
            // name like r.-1.2 gives -1 and 2.
            String[] name = subFile.getFileName().toString().split("\\.");
            // Shifting left by 5 multiplies by 32, which gives the region's first chunk
            // coordinate; subtracting the centre makes the square run from -radius to radius.
            // Region x -1 with centre x 10 gives -32 - 10 = -42.
            int minX = (Integer.parseInt(name[1]) << 5) - xPos;
            int minZ = (Integer.parseInt(name[2]) << 5) - zPos;
            // The region's chunks run from minX to minX + 31 on each axis; when both ranges fit
            // inside the square, no chunk can be outside it, so the file is not opened. Radius 64
            // and minX 0 pass 0 >= -64 and 32 <= 64.
            if(minX >= -radius && minX + 32 <= radius && minZ >= -radius && minZ + 32 <= radius){
                progress.growValue(1024);
                continue;
            }
            try{
                RegionFile file = new RegionFile(subFile.toFile());
                // Bit i stands for the local chunk (i % 32, i / 32).
                BitSet set = new BitSet(1024);
                for(int i = 0; i < 1024; i++){
                    int x = i %32 + minX;
                    int z = i / 32 + minZ;
                    // Only chunks outside the inclusive square are candidates: with radius 64,
                    // relative x 65 qualifies and 64 does not.
                    if((x > radius || x < -radius || z > radius || z < -radius)){
                        // The slot must hold a saved chunk before its data is read.
                        if(file.func_76709_c(i % 32, i / 32)){
                            if(canBeDeleted(file, i % 32, i / 32)){
                                set.set(i);
                                total++;
                            }
                        }
                    }
                }
                file.func_76708_c();
                if(!set.isEmpty()){
                    toDelete.put(ChunkPos.func_77272_a(Integer.parseInt(name[1]), Integer.parseInt(name[2])), set);
                }
                // When an exception occurs anywhere in this region, the handler prints the trace,
                // and the region adds neither bits nor progress.
                progress.growValue(1024);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Replaces the first estimate with the number of chunks actually chosen, so a later
        // getTaskSize or write uses that count.
        cachedSize = total;
        return new DeleteProcess(folder, toDelete);
    }

    /**
     * Reads the chunk's compressed NBT and allows deletion when Level's InhabitedTime is at most
     * timeOut. A missing stream, a null tag or any exception returns false, so chunks that cannot
     * be read are kept.
     */
    public boolean canBeDeleted(RegionFile file, int x, int z){
        try(DataInputStream stream = file.func_76704_a(x, z)){
            if(stream != null){
                NBTTagCompound nbt = CompressedStreamTools.func_74794_a(stream);
                return nbt != null && nbt.func_74775_l("Level").func_74763_f("InhabitedTime") <= timeOut;
            }
        }catch (Exception e){
            //Ignore
        }
        return false;
    }

    /**
     * Uses the same region and square tests as createTask, but counts every saved chunk outside
     * the square without reading InhabitedTime, so it can exceed the count createTask ends with.
     */
    private long calculateCacheSize(){
        long total = 0;
        int xPos = FilePos.getX(center);
        int zPos = FilePos.getZ(center);
        for(Path subFile: getRegionFiles()){
            String[] name = subFile.getFileName().toString().split("\\.");
            int minX = (Integer.parseInt(name[1]) << 5) - xPos;
            int minZ = (Integer.parseInt(name[2]) << 5) - zPos;
            if(minX >= -radius && minX + 32 <= radius && minZ >= -radius && minZ + 32 <= radius){
                continue;
            }
            try{
                RegionFile file = new RegionFile(subFile.toFile());
                for(int i = 0; i < 1024; i++){
                    int x = i %32 + minX;
                    int z = i / 32 + minZ;
                    if((x > radius || x < -radius || z > radius || z < -radius)){
                        if(file.func_76709_c(i % 32, i / 32)){
                            total++;
                        }
                    }
                }
                file.func_76708_c();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return total;
    }
}
