/*
 * Keeps the client-side minimaps, one per UUID, in step with the server through packets, and
 * caches their chunk colour data on disk under a folder keyed by a seed hash. A daemon builder
 * thread drains `tasks`, which does the region-file reads and writes, and it pushes RenderedChunk
 * jobs onto `toRender`. update() then drains `toRender` on its own thread. Every 20 calls,
 * update() also sends one queued chunk request per map in `newMaps`, plus an info request.
 * Incoming info arrives through the onInfoReceived overloads, which create, initialise, delete or
 * feed maps. Region files hold 32x32 slots of 337 bytes each.
 */
package velrifen.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongPriorityQueue;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.LongConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.client.info.MiniMapTexture;
import velrifen.common.manager.MiniMapStorage;
import velrifen.common.manager.MiniMapStorage.CompressedChunk;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.MiniMapPacket;
import velrifen.common.networking.packets.MiniMapPacket.MapTask;
import velrifen.common.utils.misc.MinimapUtils;

public class MiniMapRenderer {
    
    /**
     * Hash from the last task list, null until the first one arrives; when it changes, loadData
     * replaces every map with those found in that hash's cache folder.
     */
    Integer seed = null;
    /**
     * Linked map, so iteration follows insertion order.
     */
    Map<UUID, MiniMap> data = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Maps with positions still to request; a map is added when its queue was empty before an add,
     * and update removes it once its queue is drained.
     */
    List<MiniMap> newMaps = new ObjectArrayList<>();
    int ticker = 0;
    /**
     * Filled by MiniMap.loadData and storeData and polled in FIFO order on the builder thread, so
     * it must be a concurrent deque.
     */
    Deque<Runnable> tasks = new ConcurrentLinkedDeque<>();
    /**
     * RenderedChunk jobs produced on the builder thread and run by update.
     */
    Deque<Runnable> toRender = new ConcurrentLinkedDeque<>();
    
    /**
     * Created with the instance but started only by init, which must run once, because
     * Thread.start throws on a second call.
     */
    Thread thread = new Thread(this::process, "Pregen MiniMap Builder");
    
    public void init() {
        this.thread.setDaemon(true);
        this.thread.start();
    }
    
    /**
     * Drops pending work and releases every texture, but leaves the folders on disk and keeps
     * seed, so a later task list with the same hash builds fresh maps without reloading the cache;
     * a task already running on the builder thread is not stopped.
     */
    public void onWorldDisabled() {
        this.toRender.clear();
        if(!this.tasks.isEmpty()) {
            this.tasks.clear();
        }
        if(this.data.size() > 0) {
            this.data.values().forEach(MiniMap::cleanup);
            this.newMaps.clear();
            this.data.clear();
            this.ticker++;
        }
    }
    
    /**
     * Polls until interrupted and sleeps 1 ms when idle; a failing task is printed and skipped,
     * and an interrupt during sleep ends the thread silently.
     */
    private void process() {
        try {
            while (true) {
                if (!this.tasks.isEmpty()) {
                    Runnable rn = this.tasks.poll();
                    try {
                        rn.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Thread.sleep(1);
                }
            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void update() {
        // Fires on every 20th call, e.g. when ticker goes from 19 to 20; onWorldDisabled also
        // bumps ticker, which shifts this phase.
        if(++this.ticker % 20 == 0) {
            int m = this.newMaps.size();
            for(int i = 0; i < m; i++) {
                // true means the map's queue is empty; remove(i--) with m-- keeps i on the element
                // that shifted into slot i, and each map sends at most one position per pass.
                if(this.newMaps.get(i).sendPacket()) {
                    this.newMaps.remove(i--);
                    m--;
                }
            }
            NetworkManager.INSTANCE.sendToServer(new MiniMapPacket.InfoRequest());
        }
        // Budget is a tenth of the backlog but never below 10, e.g. 500 queued gives 50 jobs this
        // call and 50 queued gives 10.
        int m = Math.max(10, this.toRender.size() / 10);
        for(int i = 0; i < m; i++) {
            // Guards poll returning null once the deque runs dry within the budget.
            if(this.toRender.isEmpty())
                break;
            this.toRender.poll().run();
        }
    }
    
    @OnlyIn(Dist.CLIENT)
    public MiniMapTexture getTexture(UUID id) {
        // null for an unknown id, or for a map not yet initialised or already cleaned up.
        MiniMap map = this.data.get(id);
        return map == null ? null : map.texture;
    }
    
    /**
     * Ignored for unknown ids; the write to disk happens later on the builder thread.
     */
    public void onInfoReceived(UUID id, long time, List<CompressedChunk> result) {
        MiniMap map = this.data.get(id);
        if(map == null)
            return;
        map.storeData(time, result);
    }
    
    /**
     * A live map deletes its own folder; for an id without a map, its folder under the current
     * seed is deleted directly, and nothing is deleted if no seed is known yet.
     */
    public void onInfoReceived(Set<UUID> removed) {
        File folder = this.seed != null ? getCache(this.seed) : null;
        for(UUID id : removed) {
            MiniMap map = this.data.remove(id);
            if(map != null) {
                this.newMaps.remove(map);
                map.remove();
            } else if(folder != null)
                MiniMapStorage.remove(new File(folder, id.toString()), true);
        }
    }
    
    public void onInfoReceived(UUID id, LongSet set) {
        MiniMap map = this.data.get(id);
        if(map != null) {
            // addQueued returns true only when the queue was empty before this add, which is when
            // the map gets registered for sending.
            if(map.addQueued(set))
                this.newMaps.add(map);
        }
    }

    /**
     * On a new hash, reloads the maps from disk first; each task then creates its map or
     * initialises one without a texture, and maps the list omits lose their textures but stay in
     * data; missing ids and the times of the new or initialised maps go back in a revalidation
     * request.
     */
    public void onInfoReceived(int hash, List<MapTask> ids) {
        if(this.seed == null || this.seed != hash) {
            this.seed = hash;
            this.loadData(hash);
        }
        File cache = getCache(hash);
        // Starts with every known id; ids present in the task list are removed, leaving only those
        // it omits.
        Set<UUID> missing = new ObjectLinkedOpenHashSet<>(this.data.keySet());
        Object2LongMap<UUID> validation = new Object2LongOpenHashMap<>();
        for(MapTask task : ids) {
            UUID id = task.getId();
            missing.remove(id);
            MiniMap map = this.data.get(id);
            if(map == null) {
                File file = new File(cache, id.toString());
                if(!file.exists())
                    file.mkdirs();
                map = new MiniMap(id, file, this.tasks, this.toRender);
                this.data.put(id, map);
                map.addData(task);
                // map.time is read from time.txt when that file exists, otherwise it is -1.
                validation.put(id, map.time);
            } else if(map.needsInit()) {
                map.addData(task);
                validation.put(id, map.time);
            }
        }
        for(UUID id : missing) {
            MiniMap map = this.data.get(id);
            if(map != null)
                map.cleanup();
        }
        // Nothing to report, so no packet is sent.
        if(missing.isEmpty() && validation.isEmpty())
            return;
        NetworkManager.INSTANCE.sendToServer(new MiniMapPacket.RevalidationRequest(missing, validation));
    }
    
    /**
     * Textures are released before the maps are dropped; each subdirectory named as a UUID becomes
     * a map with its saved time but no texture until addData runs.
     */
    private void loadData(int seed) {
        this.data.values().forEach(MiniMap::cleanup);
        this.data.clear();
        File cache = getCache(seed);
        if(!cache.exists())
            return;
        for(File data : cache.listFiles(File::isDirectory)) {
            try {
                UUID id = UUID.fromString(data.getName());
                this.data.put(id, new MiniMap(id, data, this.tasks, this.toRender));
            } catch (Exception e) {
                e.printStackTrace();
                data.delete();
            }
        }
    }
    
    /**
     * For example, seed -5 resolves to pregen/minimap_cache/-5 under the game directory.
     */
    private static File getCache(int seed) {
        return new File(getCache(), Integer.toString(seed));
    }
    
    @OnlyIn(Dist.CLIENT)
    private static File getCache() {
        return new File(Minecraft.getInstance().gameDirectory, "pregen/minimap_cache");
    }
    
    /**
     * State of one map: its cache folder, saved time, centre chunk, radius and scale, a FIFO of
     * packed positions to request, and the texture the builder thread draws into.
     */
    private static class MiniMap{
        
        UUID id;
        File folder;
        File timeFile;
        /**
         * -1 marks that no time has been stored.
         */
        long time = -1;
        /**
         * Packed centre chunk position, decoded with ChunkPos.getX and getZ.
         */
        long pos = 0;
        int maxRadius = 0;
        int scale = 0;
        Deque<Runnable> tasks;
        Deque<Runnable> toRender;
        LongPriorityQueue queue = new LongArrayFIFOQueue();
        MiniMapTexture texture;
        
        public MiniMap(UUID id, File folder, Deque<Runnable> tasks, Deque<Runnable> toRender) {
            this.id = id;
            this.folder = folder;
            this.tasks = tasks;
            this.toRender = toRender;
            this.timeFile = new File(folder, "time.txt");
            if(this.timeFile.exists())
                this.loadTime();
        }
        
        /**
         * Returns whether the queue was empty before this call; positions already queued are
         * queued again.
         */
        public boolean addQueued(LongSet sets) {
            boolean wasEmpty = this.queue.isEmpty();
            sets.forEach((LongConsumer)this.queue::enqueue);
            return wasEmpty;
        }
        
        /**
         * Returns true when nothing is left; otherwise sends one dequeued position.
         */
        public boolean sendPacket() {
            if(this.queue.isEmpty())
                return true;
            NetworkManager.INSTANCE.sendToServer(new MiniMapPacket.UpdateRequest(this.id, this.queue.dequeueLong()));
            return false;
        }
        
        public boolean needsInit() {
            return this.texture == null;
        }
        
        public void cleanup() {
            if(this.texture != null) {
                this.texture.removeTexture();
                this.texture = null;
            }
        }

        /**
         * Unlike cleanup, this also deletes the map's folder from disk.
         */
        public void remove() {
            if(this.texture != null) {
                this.texture.removeTexture();
                this.texture = null;
            }
            MiniMapStorage.remove(this.folder, true);
        }
        
        /**
         * Reads long time, long pos, int maxRadius, in the same order saveTime writes them; on
         * failure the fields not yet read keep their previous values.
         */
        private void loadTime() {
            try(DataInputStream stream = new DataInputStream(new FileInputStream(this.timeFile))){
                this.time = stream.readLong();
                this.pos = stream.readLong();
                this.maxRadius = stream.readInt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        private void saveTime() {
            if(!this.folder.exists())
                this.folder.mkdirs();
            try(DataOutputStream stream = new DataOutputStream(new FileOutputStream(this.timeFile))){
                stream.writeLong(this.time);
                stream.writeLong(this.pos);
                stream.writeInt(this.maxRadius);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * The texture side is radius * 2 chunks times pixels per chunk, e.g. radius 10 at scale 1
         * gives 10 * 2 * 8 = 160; scale indexes SIZES and OFFSETS, so it must be 0 to 2.
         */
        public void addData(MapTask task) {
            this.pos = task.getChunkPos();
            this.maxRadius = task.getMaxRadius();
            this.scale = task.calculateScale();
            this.saveTime();
            int dia = this.maxRadius * 2 * (16 >> this.scale);
            this.texture = new MiniMapTexture(dia, dia);
            this.loadData();
        }
        
        /**
         * Runs on the builder thread; each r.X.Z.dat file maps slot i to chunk (X*32 + i%32, Z*32
         * + i/32), e.g. region (1,-1) slot 33 gives chunk (33,-31).
         */
        public void loadData() {
            this.tasks.add(() -> {
                for(File file :this.folder.listFiles(this::isFileValid)) {
                    try(FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                        String[] name = file.getName().split("\\.");
                        int x = Integer.parseInt(name[1]);
                        int z = Integer.parseInt(name[2]);
                        // Each region file holds 32x32 chunk slots of 337 bytes: a presence flag followed by 336 data bytes
                        ByteBuffer buffer = ByteBuffer.allocate(1024 * 337);
                        // allocate zero-fills the buffer, so slots past the end of a short file
                        // read as absent.
                        channel.read(buffer, 0);
                        for(int i = 0; i < 32 * 32; i++) {
                            int index = i * 337;
                            buffer.position(index);
                            if(buffer.get() == 0)
                                continue;
                            byte[] data = new byte[336];
                            buffer.get(data);
                            CompressedChunk chunk = new CompressedChunk(x * 32 + (i % 32), z * 32 + (i / 32), data, false);
                            // Read once into a local because cleanup can null the field from
                            // another thread; in that case the chunk is skipped.
                            MiniMapTexture texture = this.texture;
                            if(texture == null)
                                continue;
                            this.toRender.add(new RenderedChunk(chunk, texture, this.pos, this.maxRadius, this.scale));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        /**
         * An empty list is ignored and leaves time unchanged; otherwise, on the builder thread, it
         * saves the time, groups chunks by region and writes each chunk into its slot.
         */
        public void storeData(long time, List<CompressedChunk> chunks) {
            if(chunks.isEmpty())
                return;
            this.tasks.add(() -> {
                this.time = time;
                this.saveTime();
                Long2ObjectMap<List<CompressedChunk>> mappedChunks = new Long2ObjectLinkedOpenHashMap<>();
                for(int i = 0; i < chunks.size(); i++) {
                    CompressedChunk chunk = chunks.get(i);
                    mappedChunks.computeIfAbsent(chunk.asRegionPos(), key -> new ObjectArrayList<>()).add(chunk);
                }
                for(Long2ObjectMap.Entry<List<CompressedChunk>> entry : Long2ObjectMaps.fastIterable(mappedChunks)) {
                    long pos = entry.getLongKey();
                    
                    try(FileChannel channel = FileChannel.open(new File(this.folder, "r." + ChunkPos.getX(pos) + "." + ChunkPos.getZ(pos) + ".dat").toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                        for(CompressedChunk chunk : entry.getValue()) {
                            // Slot = (z&31)*32 + (x&31); e.g. chunk (33,-31) gives 1*32 + 1 = 33,
                            // byte 33*337 = 11121; loadData reads these slots as a presence byte
                            // followed by 336 data bytes.
                            channel.write(ByteBuffer.wrap(chunk.data), ((chunk.z & 31) * 32 + (chunk.x & 31)) * 337);
                            MiniMapTexture texture = this.texture;
                            if(texture == null)
                                continue;
                            this.toRender.add(new RenderedChunk(chunk, texture, this.pos, this.maxRadius, this.scale));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        /**
         * Filename filter for listFiles: only names ending in .dat are read as regions.
         */
        private boolean isFileValid(File file, String name) {
            return name.endsWith(".dat");
        }
    }
    
    /**
     * Decodes colours when built on the builder thread and copies them into the texture when run
     * from update.
     */
    private static class RenderedChunk implements Runnable{
        
        /**
         * Each chunk holds three blocks, one per scale, starting at bytes 0, 256 and 320; the
         * sizes in SIZES add up to 256 + 64 + 16 = 336.
         */
        private static final int[] OFFSETS = new int[] {0, 16 * 16, 16 * 16 + 4 * 4 * 4};
        private static final int[] SIZES = new int[] {16 * 16, 4 * 4 * 4, 2 * 2 * 4};
        int scale, x, z;
        int[] pixelData;
        MiniMapTexture texture;
        
        public RenderedChunk(CompressedChunk chunk, MiniMapTexture texture, long center, int radius, int scale) {
            this.texture = texture;
            this.scale = scale;
            // Pixel position from the map's top-left, (chunk - centre + radius) * pixels per
            // chunk; e.g. centre x 100, radius 10, chunk x 95 at scale 1 gives (95-100+10)*8 = 40.
            this.x = (chunk.x - ChunkPos.getX(center) + radius) * (16 >> scale);
            this.z = (chunk.z - ChunkPos.getZ(center) + radius) * (16 >> scale);
            int size = SIZES[scale];
            // A chunk with offset set is read one byte later.
            int offset = OFFSETS[scale] + (chunk.offset ? 1 : 0);
            pixelData = new int[size];
            for(int i = 0; i < size; i++) {
                // The low 2 bits pick the height shade and the upper 6 bits the MapColor id.
                int data = chunk.data[offset + i] & 0xFF;
                int height = data & 3;
                MapColor material = MapColor.byId(data >> 2);
                // Colour 0 stays as a 0 pixel.
                if(material.col != 0) {
                    // Base colour uses LOW brightness; height 1 darkens it, height 2 brightens it,
                    // and any other value leaves it unchanged.
                    int color = material.calculateRGBColor(MapColor.Brightness.LOW);
                    if(height == 1)
                        color = MinimapUtils.darker(color, 0.8F);
                    else if(height == 2)
                        color = MinimapUtils.brighter(color, 0.8F);
                    pixelData[i] = color;
                    
                } else
                    pixelData[i] = 0;
            }
        }
        
        @Override
        public void run() {
            this.texture.addPixels(this.x, this.z, this.pixelData, this.scale);
            
        }
        
    }

}
