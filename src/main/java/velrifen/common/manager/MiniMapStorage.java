/*
 * Keeps per-task minimap images of generated chunks on disk and serves them to listening players.
 * Generation events for a known task are range-checked, sent live to listeners and queued as
 * StoreTask writes, while fetch and load requests are queued as FetchInfoTask and LoadTask reads.
 * Every MapData pushes onto the one shared tasks deque, drained in order by a single daemon
 * worker, so callbacks given to fetchInfo and loadInfo may run on that worker instead of the
 * caller's thread. Lifecycle events drop entries from taskMaps, and clear and remove also delete
 * files under pregen/maps beside the world folder.
 */
package velrifen.common.manager;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.common.base.PregenEvent;
import velrifen.common.base.PregenTaskEvent;
import velrifen.common.base.TaskStorage;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.MiniMapPacket;
import velrifen.common.utils.misc.MiniMapGenerator;

public class MiniMapStorage {

    /**
     * Size of one chunk slot in a region file. LoadTask treats the first byte of a slot as an
     * occupancy flag, where zero means empty, and the next 336 bytes as the image.
     */
    public static final int BYTE_OFFSET = 337;
    /**
     * Constructing the shared instance starts the worker thread as soon as the class is
     * initialised.
     */
    public static final MiniMapStorage INSTANCE = new MiniMapStorage();

    /**
     * Keyed by task id. Entries are only created by generation events and dropped by the lifecycle
     * handlers below.
     */
    private Map<UUID, MapData> taskMaps = new Object2ObjectLinkedOpenHashMap<>();

    /**
     * Shared with every MapData. Producers push() at the head and the worker drains from the tail.
     */
    Deque<Runnable> tasks = new ConcurrentLinkedDeque<>();
    Thread thread;

    public MiniMapStorage() {
        this.thread = new Thread(this::update, "Pregen MiniMap Storage");
        // Daemon, so a worker still sleeping in its poll loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @SubscribeEvent
    public void onPregenTask(PregenEvent.Generated event) {
        ChunkPos pos = event.getChunk().getPos();
        // When create returns null because the task name is unknown, computeIfAbsent records no
        // mapping, so a later event for the same id looks the task up again.
        MapData data = taskMaps.computeIfAbsent(event.getTaskId(), (id)-> create(id, event.getTaskName()));
        if (data != null) {
            if (data.isInRange(pos.x, pos.z)) {
                data.store(pos.x, pos.z, MiniMapGenerator.toBytes(event.getWorld(), event.getChunk()), event.getWorld().getGameTime());
            }
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        for (MapData task : this.taskMaps.values()) {
            task.removePlayer(event.getEntity());
        }
    }

    @SubscribeEvent
    public void onCleared(PregenTaskEvent.Cleared event) {
        this.clearTasks(true);
    }

    @SubscribeEvent
    public void onAllStopped(PregenTaskEvent.StoppedAll event) {
        this.clearTasks(false);
    }

    @SubscribeEvent
    public void onStopped(PregenTaskEvent.Stopped event) {
        // Only forgets the task in memory. Its files stay on disk, unlike onRemoved.
        this.taskMaps.remove(event.getTaskId());
    }

    @SubscribeEvent
    public void onRemoved(PregenTaskEvent.Removed event) {
        this.onTaskRemoved(event.getTask().getTaskId());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppingEvent event) {
        this.taskMaps.clear();
    }

    /**
     * Subscribes the player to every active task it is not yet listening to, skipping duplicates.
     * Non-server players are ignored by addPlayer. The result is true in every case.
     */
    public boolean canListen(Player player) {
        for (MapData task : this.taskMaps.values()) {
            if (task.isListening(player)) continue;
            task.addPlayer(player);
        }
        return true;
    }

    /**
     * ids maps each task id to the last game tick the client knows. Unknown ids are skipped
     * silently, a non-listener gets an empty set at once, and listeners get their set later from
     * the worker thread.
     */
    public void fetchInfo(Player player, Object2LongMap<UUID> ids, BiConsumer<UUID, LongSet> results) {
        for (Object2LongMap.Entry<UUID> entry : Object2LongMaps.fastIterable(ids)) {
            UUID key = entry.getKey();
            MapData data = this.taskMaps.get(key);
            if (data == null) continue;
            data.fetch(player, entry.getLongValue(), (r)->results.accept(key, r));
        }
    }

    /**
     * x and z are region coordinates. An unknown task answers immediately with an empty list and
     * tick 0 on the calling thread.
     */
    public void loadInfo(UUID id, int x, int z, ObjLongConsumer<List<CompressedChunk>> result) {
        MapData data = this.taskMaps.get(id);
        if (data == null) {
            result.accept(ObjectLists.emptyList(), 0);
            return;
        }
        data.load(x, z, result);
    }

    public List<MiniMapPacket.MapTask> getActiveTasks() {
        List<MiniMapPacket.MapTask> tasks = new ObjectArrayList<>();
        for (MapData task : this.taskMaps.values()) {
            tasks.add(task.createTask());
        }
        return tasks;
    }

    public int getMapSeed() {
        // The seed of the overworld is folded to an int and mixed by murmurHash3.
        return HashCommon.murmurHash3(Long.hashCode(ServerLifecycleHooks.getCurrentServer().overworld().getSeed()));
    }

    private void update() {
        // An exception escaping a task is logged and the worker moves on to the next task. Only
        // an interrupt ends this worker.
        try {
            while (true) {
                while (this.tasks.isEmpty()) {
                    Thread.sleep(1);
                }
                // push() adds at the head and pollLast() takes from the tail, so queued work runs
                // in the order it was queued.
                try {
                    this.tasks.pollLast().run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearTasks(boolean delete) {
        this.taskMaps.clear();
        // Passing false to remove empties the maps folder but keeps the folder itself.
        if (delete) remove(getFolderName(), false);
    }

    public void onTaskRemoved(UUID id) {
        // A task still in memory deletes its own folder. Otherwise its folder is looked up on disk
        // by id, so files from an earlier session can still be removed.
        MapData remove = this.taskMaps.remove(id);
        if (remove != null) {
            remove.remove();
            return;
        }
        File file = new File(getFolderName(), id.toString());
        if (file.exists()) {
            remove(file, true);
        }
    }

    private MapData create(UUID id, String taskName) {
        ITask task = TaskStorage.getGenStorage().getTask(taskName);
        return task != null ? new MapData(id, getFolderName(), task, this.tasks) : null;
    }

    /**
     * Resolves the parent of the world root, so this needs a running server.
     */
    private static File getFolderName() {
        return new File(ServerLifecycleHooks.getCurrentServer().getWorldPath(LevelResource.ROOT).getParent().toFile(), "pregen/maps");
    }

    /**
     * Deletes depth-first so each directory is emptied before its own delete. With itself false,
     * only the contents of the top folder go.
     */
    public static void remove(File file, boolean itself) {
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File subFile : file.listFiles()) {
                    remove(subFile, true);
                }
            }
            if (itself) {
                file.delete();
            }
        }
    }

    private static class MapData {
        UUID id;
        File folder;
        ChunkPos pos;
        int maxRadius;

        Deque<Runnable> tasks;

        List<ServerPlayer> listeners = new ObjectArrayList<>();

        public MapData(UUID id, File folder, ITask task, Deque<Runnable> tasks) {
            this.id = id;
            this.folder = new File(folder, id.toString());
            this.tasks = tasks;
            this.pos = task.getCenter();
            // The radius is capped at 1000 chunks, which also bounds the area sent in createTask.
            this.maxRadius = Math.min(1000, task.getMaxRadius());
        }

        public MiniMapPacket.MapTask createTask() {
            return new MiniMapPacket.MapTask(this.id, this.pos.toLong(), this.maxRadius);
        }

        /**
         * The window is half-open around the centre. For example, with centre x 10 and radius 3,
         * chunks 7 through 12 pass and 13 fails.
         */
        public boolean isInRange(int x, int z) {
            x -= this.pos.x;
            z -= this.pos.z;
            return x >= -this.maxRadius && x < this.maxRadius && z >= -this.maxRadius && z < this.maxRadius;
        }

        public void store(int x, int z, byte[] data, long gameTick) {
            // The file write is queued, but listeners get the update on the calling thread right
            // away. The live copy carries the generator's whole array and is flagged true, unlike
            // slots read back by LoadTask.
            this.tasks.push(new StoreTask(this.folder, x, z, data, gameTick));
            if (!this.listeners.isEmpty())
                this.sendPacket(new MiniMapPacket.UpdateAnswer(this.id, gameTick, ObjectLists.singleton(new CompressedChunk(x, z, data, true))));
        }

        public void fetch(Player player, long time, Consumer<LongSet> result) {
            // Only listeners may fetch, so canListen has to run before fetchInfo returns anything.
            if (!this.listeners.contains(player)) {
                result.accept(LongSets.EMPTY_SET);
                return;
            }
            this.tasks.push(new FetchInfoTask(this.folder, time, result));
        }

        public void load(int x, int z, ObjLongConsumer<List<CompressedChunk>> result) {
            this.tasks.push(new LoadTask(this.folder, x, z, result));
        }

        public void sendPacket(IPregenPacket packet) {
            for (ServerPlayer listener : this.listeners) {
                NetworkManager.INSTANCE.sendToPlayer(packet, listener);
            }
        }

        public boolean isListening(Player player) {
            return this.listeners.contains(player);
        }

        public void addPlayer(Player player) {
            if (!(player instanceof ServerPlayer)) return;
            this.listeners.add((ServerPlayer) player);
        }

        public void removePlayer(Player player) {
            this.listeners.remove(player);
        }

        public void remove() {
            MiniMapStorage.remove(this.folder, true);
        }
    }

    private static class StoreTask implements Runnable {

        File folder;
        int x, z;
        byte[] data;
        long gameTick;

        public StoreTask(File folder, int x, int z, byte[] data, long gameTick) {
            this.folder = folder;
            this.x = x;
            this.z = z;
            this.data = data;
            this.gameTick = gameTick;
        }

        @Override
        public void run() {
            if (!this.folder.exists()) {
                try {
                    this.folder.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Chunk coordinates map to region files of 32x32 chunks by an arithmetic shift, so
            // negative values round down. For example, chunk (37, -3) lands in r.1.-1.dat.
            File file = new File(this.folder, "r." + (this.x >> 5) + "." + (this.z >> 5) + ".dat");
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)) {

                // Region file layout: 8-byte game tick header, then 32x32 fixed-size chunk slots
                ByteBuffer buffer = ByteBuffer.allocate(8);
                // The header is overwritten on every store, so it holds the tick of the most
                // recent write to any chunk of the region.
                buffer.putLong(0, this.gameTick);
                channel.write(buffer, 0);

                // The slot index is row-major by z inside the region. For example, chunk (37, -3)
                // gives (29 * 32 + 5) = 933, written at 933 * 337 + 8 = 314429.
                channel.write(ByteBuffer.wrap(this.data), (((this.z & 31) * 32) + (this.x & 31)) * BYTE_OFFSET + 8);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class FetchInfoTask implements Runnable {

        File folder;
        long lastTime;
        Consumer<LongSet> info;

        public FetchInfoTask(File folder, long lastTime, Consumer<LongSet> info) {
            this.folder = folder;
            this.lastTime = lastTime;
            this.info = info;
        }

        @Override
        public void run() {
            if (!this.folder.exists()) {
                this.info.accept(LongSets.EMPTY_SET);
                return;
            }
            // Positions collected here are region coordinates parsed from file names, not chunk
            // coordinates.
            LongSet map = new LongLinkedOpenHashSet();
            for (File file : this.folder.listFiles(this::isFileValid)) {
                try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                    ByteBuffer buffer = ByteBuffer.allocate(8);
                    int read = channel.read(buffer, 0);
                    // Files shorter than the 8-byte header are skipped.
                    if (read != 8) continue;
                    long time = buffer.getLong(0);
                    // Regions written before the client's last known tick are left out, so only
                    // regions changed since then are reported.
                    if (time < this.lastTime) continue;
                    String[] name = file.getName().split("\\.");
                    // Names have the form r.X.Z.dat, so after splitting on dots, parts 1 and 2 are
                    // the region coordinates.
                    long pos = ChunkPos.asLong(Integer.parseInt(name[1]), Integer.parseInt(name[2]));
                    map.add(pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.info.accept(map);
        }

        private boolean isFileValid(File dir, String name) {
            return name.endsWith(".dat");
        }
    }

    private static class LoadTask implements Runnable {

        File folder;
        int x, z;
        ObjLongConsumer<List<CompressedChunk>> results;

        public LoadTask(File folder, int x, int z, ObjLongConsumer<List<CompressedChunk>> result) {
            this.folder = folder;
            this.x = x;
            this.z = z;
            this.results = result;
        }

        @Override
        public void run() {
            File file = new File(this.folder, "r." + this.x + "." + this.z + ".dat");
            if (!file.exists()) {
                this.results.accept(ObjectLists.emptyList(), 0L);
                return;
            }

            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                // The buffer holds all 1024 slots and is zero-filled on allocation, so slots past
                // the end of a short file read as empty.
                ByteBuffer buffer = ByteBuffer.allocate(BYTE_OFFSET * 32 * 32);
                // Reading starts after the 8-byte tick header, so buffer position 0 is slot 0.
                channel.read(buffer, 8);

                List<CompressedChunk> list = new ObjectArrayList<>();
                for (int i = 0; i < 1024; i++) {
                    int offset = i * BYTE_OFFSET;
                    buffer.position(offset);
                    if (buffer.get() == 0) continue;

                    // Only the 336 bytes after the flag byte are kept, which is why these entries
                    // are flagged false.
                    byte[] data = new byte[336];
                    buffer.get(data);

                    // This inverts the slot index used by StoreTask. For example, slot 933 in
                    // region (1, -1) gives chunk (32 + 5, -32 + 29) = (37, -3).
                    list.add(new CompressedChunk(this.x * 32 + i % 32, this.z * 32 + i / 32, data, false));
                }

                buffer = ByteBuffer.allocate(8);
                channel.read(buffer, 0);
                // The header tick is read last and returned with the list, so the client can pass
                // it back to fetchInfo as its last known time.
                this.results.accept(list, buffer.getLong(0));

            } catch (Exception e) {
                e.printStackTrace();
                // On a read failure the caller still gets an answer, an empty list with tick 0.
                this.results.accept(ObjectLists.emptyList(), 0L);
            }
        }
    }

    public static class CompressedChunk {
        public final int x, z;
        public final byte[] data;
        /**
         * Set to true for live updates carrying the generator output as stored, and false for
         * slots loaded from disk without their flag byte.
         */
        public final boolean offset;

        public CompressedChunk(int x, int z, byte[] data, boolean offset) {
            this.x = x;
            this.z = z;
            this.data = data;
            this.offset = offset;
        }

        /**
         * Gives the packed position of the 32x32 region that holds this chunk.
         */
        public long asRegionPos() {
            return ChunkPos.asLong(this.x >> 5, this.z >> 5);
        }

        /**
         * GZIP-compressed stream holding a 16-bit count followed by each chunk's record. On
         * failure the bytes written so far are still returned.
         */
        public static byte[] writeAll(List<CompressedChunk> chunks) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(stream))) {
                data.writeShort(chunks.size());
                for (int i = 0, size = chunks.size(); i < size; i++) {
                    chunks.get(i).write(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The output is read only after try-with-resources has closed the GZIP stream, so the
            // compressed trailer is already flushed into it.
            return stream.toByteArray();
        }

        /**
         * Adds to the caller's list, so on a decode error the chunks read so far remain in it.
         */
        public static void readAll(List<CompressedChunk> chunks, byte[] data) {
            try (DataInputStream stream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {

                int size = stream.readShort();
                for (int i = 0; i < size; i++) {
                    chunks.add(read(stream));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Field order must match write: x, z, a 16-bit length, the data bytes and then the flag.
         */
        public static CompressedChunk read(DataInputStream stream) throws IOException {
            int x = stream.readInt();
            int z = stream.readInt();
            byte[] data = new byte[stream.readShort()];
            stream.readFully(data);
            return new CompressedChunk(x, z, data, stream.readBoolean());
        }

        public void write(DataOutputStream stream) throws IOException {
            stream.writeInt(this.x);
            stream.writeInt(this.z);
            stream.writeShort(this.data.length);
            stream.write(this.data);
            stream.writeBoolean(this.offset);
        }
    }
}
