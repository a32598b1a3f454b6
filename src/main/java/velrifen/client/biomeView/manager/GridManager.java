/*
 * Keeps the set of regions around the viewer and drives their generation, texturing and saving.
 * onTick first updates which regions are in range, creating entries and tasks for new ones and
 * releasing those out of range. It then hands finished tasks to process and paints at most 30
 * generated entries into their textures per tick. Each task reads a region from pending save data
 * or from disk, or else samples it from the provider, and sort orders nearer regions first.
 * refreshInfo bumps renderIndex, so results for entries made earlier are discarded.
 */
package velrifen.client.biomeView.manager;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.PriorityQueue;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.ObjectArrayFIFOQueue;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;

import velrifen.client.biomeView.texture.TextureManager;
import velrifen.client.biomeView.utils.IAreaRenderer;

public class GridManager {

    /**
     * Passed to SortedTaskManager as its first argument; one less than the available processors.
     */
    public static final int MAX = Runtime.getRuntime().availableProcessors() - 1;

    SortedTaskManager<GridEntry, SimpleTask> renderTasks = new SortedTaskManager<>(MAX, this::sort);
    SavingQueue saver = new SavingQueue();
    /**
     * Synchronized because SimpleTask also reads it; iteration still takes the map's lock
     * explicitly.
     */
    Long2ObjectMap<GridEntry> allEntries = Long2ObjectMaps.synchronize(new Long2ObjectLinkedOpenHashMap<>());
    /**
     * Regions whose task has not yet come back through process; isFinished reads this.
     */
    Long2ObjectMap<GridEntry> generating = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Generated entries waiting for drawToTexture on the tick thread.
     */
    PriorityQueue<GridEntry> todo = new ObjectArrayFIFOQueue<>();

    /**
     * Reset values that stop the next updateRegion from returning early.
     */
    long lastRegion = Long.MAX_VALUE;
    int lastXRange = -1;
    int lastZRange = -1;

    int renderIndex;

    public void refreshInfo(TextureManager manager) {
        // Entries made before this increment no longer match, so process drops their results.
        this.renderIndex++;
        this.renderTasks.clear();
        this.generating.clear();
        this.todo.clear();
        this.allEntries.forEach((key, value) -> value.remove(manager));
        this.allEntries.clear();
        this.lastXRange = -1;
        this.lastZRange = -1;
        this.lastRegion = Long.MAX_VALUE;
    }

    public void invalidate(TextureManager manager) {
        this.refreshInfo(manager);
        // Pending saves belong to the old seed and are dropped.
        this.saver.onSeedChanged();
    }

    private void process(IWorldProvider provider, GridEntry result) {
        this.generating.remove(result.getRegionFile());
        // An ungenerated entry that is back in view is queued again.
        if(!result.isGenerated() && result.getRenderIndex() == this.renderIndex && this.allEntries.get(result.getRegionFile()) == result) {
            this.generating.put(result.getRegionFile(), result);
            this.renderTasks.addTasks(List.of(new SimpleTask(provider, result)));
            return;
        }
        // Other stale or failed entries are only removed from generating. Loaded entries are queued for
        // saving too; SavingQueue never overwrites an existing file.
        if(result.isGenerated() && result.getRenderIndex() == this.renderIndex) {
            this.todo.enqueue(result);
            this.saver.enqueue(provider.getBasePath(), provider.getDimension(), provider.getStructures(), result);
        }
    }

    public void onTick(long position, int xRange, int zRange, TextureManager manager, IWorldProvider provider) {
        this.updateRegion(position, xRange, zRange, manager, provider);
        this.renderTasks.drainQueue(provider, this::process);
        // At most 30 textures are drawn per tick; entries that left view after being queued are
        // skipped.
        for(int i = 0; i < 30 && !todo.isEmpty(); i++){
            GridEntry entry = this.todo.dequeue();
            if(allEntries.containsKey(entry.getRegionFile()) && entry.isGenerated())
                entry.drawToTexture(manager, provider);
        }
    }

    private void updateRegion(long p, int xRange, int zRange, TextureManager manager, IWorldProvider provider) {
        // A region is 512 blocks wide, so block x 1000 gives region 1 and block x -1 gives region
        // -1.
        long newRegion = ChunkPos.asLong(BlockPos.getX(p)>>9, BlockPos.getZ(p)>>9);
        if(this.lastRegion == newRegion && this.lastXRange == xRange && this.lastZRange == zRange){
            return;
        }
        this.lastRegion = newRegion;
        this.lastXRange = xRange;
        this.lastZRange = zRange;
        int regionX = ChunkPos.getX(newRegion);
        int regionZ = ChunkPos.getZ(newRegion);
        // Iterating a synchronized map needs the map's own lock.
        synchronized(this.allEntries) {
            Iterator<GridEntry> iter = this.allEntries.values().iterator();
            while(iter.hasNext()){
                GridEntry entry = iter.next();
                // Keeps a rectangle of (2 * xRange + 1) by (2 * zRange + 1) regions, for example
                // 15 for ranges 2 and 1.
                if(Math.abs(regionX - entry.getRegionX()) <= xRange&&
                    Math.abs(regionZ - entry.getRegionZ()) <= zRange){
                    continue;
                }
                entry.remove(manager);
                iter.remove();
            }
        }
        List<SimpleTask> tasks = new ObjectArrayList<>();
        for(int x = -xRange; x <= xRange; x++) {
            for (int z = -zRange; z <= zRange; z++) {
                long pos = ChunkPos.asLong(regionX + x, regionZ + z);
                if(!this.allEntries.containsKey(pos)) {
                    // A region still in generating left view and came back; it is reused without a
                    // second task, and process queues it again if it is still ungenerated.
                    GridEntry entry = this.generating.get(pos);
                    boolean add = entry == null;
                    if(entry == null)
                        entry = new GridEntry(pos, renderIndex);
                    entry.preloadTexture(manager);
                    this.allEntries.put(pos, entry);
                    if(add) {
                        generating.put(pos, entry);
                        tasks.add(new SimpleTask(provider, entry));
                    }
                }
            }
        }
        this.renderTasks.addTasks(tasks);
    }

    /**
     * Returns the keys of all regions drawn.
     */
    public LongList render(PoseStack stack, IAreaRenderer renderer, Registry<Structure> registry) {
        LongList list = new LongArrayList();
        for(GridEntry entry : this.allEntries.values()){
            entry.render(stack, renderer);
            list.add(entry.getRegionFile());
        }
        return list;
    }

    /**
     * True once no task for that region key is outstanding, which also holds for keys never
     * requested.
     */
    public boolean isFinished(long p) {
        return !generating.containsKey(p);
    }


    /**
     * Takes a packed block position, unlike getForPos, which takes a region key.
     */
    public GridEntry getEntryForBlockPos(long p){
        return this.allEntries.get(ChunkPos.asLong(BlockPos.getX(p)>>9, BlockPos.getZ(p)>>9));
    }

    public GridEntry getForPos(long p) {
        return this.allEntries.get(p);
    }

    public int getTaskLeft(){
        // Counts running tasks plus entries still waiting for their texture.
        return this.renderTasks.getActiveTasks() + todo.size();
    }

    private int sort(SimpleTask first, SimpleTask second){
        // Orders by squared region distance from lastRegion, so nearer regions come first; region
        // (3, -4) from center (0, 0) scores 25.
        return Long.compare(first.distanceTo(this.lastRegion), second.distanceTo(this.lastRegion));
    }

    public void remove() {
        this.renderTasks.shutdown();
        this.saver.close();
    }

    private class SimpleTask extends SortedTaskManager.OutputTask<GridEntry> {
        IWorldProvider provider;
        GridEntry grid;

        public SimpleTask(IWorldProvider provider, GridEntry grid) {
            this.provider = provider;
            this.grid = grid;

        }

        @Override
        protected GridEntry process() {
            // Entries already dropped from view are returned ungenerated without any work.
            if(!allEntries.containsKey(grid.getRegionFile())){
                return grid;
            }
             byte[] data = this.tryLoadData();
             if(data != null){
                 grid.load(provider, provider.getStructures(), data);
             }
             // Also runs when the load failed, so only a skipped task returns an ungenerated entry;
             // update() returns at once after a good load.
             grid.update(provider);
             return grid;
        }

        private long distanceTo(long center){
            if(!allEntries.containsKey(grid.getRegionFile()))
                return -1;
            long centerX = Math.abs(ChunkPos.getX(center) - grid.getRegionX());
            long centerZ = Math.abs(ChunkPos.getZ(center) - grid.getRegionZ());
            return centerX * centerX + centerZ * centerZ;
        }

        private byte[] tryLoadData(){
            // Data still waiting in SavingQueue comes first, since its file may not be written
            // yet.
            byte[] data = saver.getIfSaving(provider.getDimension(), grid.getRegionFile());
            if(data != null)
                return data;
            // Same path as SavingEntry.toPath: dots and dashes in the dimension path become
            // underscores, so region (-1, 2) of overworld is read from overworld/r.-1.2.dat.
            Path path = provider.getBasePath().resolve(provider.getDimension().location().getPath().replaceAll("[.-]", "_"))
                    .resolve("r." + grid.getRegionX() + "." + grid.getRegionZ() + ".dat");
            if(Files.exists(path)){
                try {
                    return Files.readAllBytes(path);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
