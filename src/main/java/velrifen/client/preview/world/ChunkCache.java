package velrifen.client.preview.world;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.world.level.ChunkPos;

import velrifen.client.preview.data.ChunkData;
import velrifen.client.preview.data.tasks.ITask;

/**
 * The preview data of one dimension: the most recently used chunks stay in memory, every chunk is
 * also written to two files (chunk records and height records, one slot per chunk) and read back
 * from there once it has left memory. It also counts the chunks that are not finished (lit) yet.
 */
public class ChunkCache implements IFileProvider {
    /**
     * Chunks kept in memory; a chunk holds about 4.5 KB.
     */
    static final int MEMORY_LIMIT = 16384;

    Path folder;
    FileChannel chunkData;
    FileChannel heightData;
    boolean closed;
    Long2IntMap slots = new Long2IntOpenHashMap();
    LongSet unfinished = new LongOpenHashSet();
    Long2ObjectLinkedOpenHashMap<ChunkData> memory = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkCache(Path folder) {
        this.folder = folder;
    }

    private void open() throws IOException {
        if(chunkData != null)
            return;
        Files.createDirectories(folder);
        chunkData = FileChannel.open(folder.resolve("chunks.dat"), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        heightData = FileChannel.open(folder.resolve("heights.dat"), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    /**
     * Runs a write into this dimension's files; called on the preview's processor thread.
     */
    public void handle(ITask task) {
        try {
            FileChannel chunks;
            FileChannel heights;
            synchronized(this) {
                if(closed)
                    return;
                open();
                chunks = chunkData;
                heights = heightData;
            }
            task.handleTask(chunks, heights, this);
        }
        catch(IOException e) {
            // A cleared or closed cache drops the writes still queued for it.
        }
    }

    public synchronized void put(ChunkData data) {
        // New data after a clear opens the files again; writes queued before the clear stay dropped.
        closed = false;
        memory.putAndMoveToLast(data.getPosition(), data);
        if(memory.size() > MEMORY_LIMIT)
            memory.removeFirst();
        if(!slots.containsKey(data.getPosition()))
            slots.put(data.getPosition(), slots.size());
        setChunkProgress(data.getX(), data.getZ(), data.isDone());
    }

    /**
     * The chunk's data, from memory or read back from the files; null when it is not known.
     */
    public synchronized ChunkData get(int x, int z) {
        long pos = ChunkPos.asLong(x, z);
        ChunkData data = memory.getAndMoveToLast(pos);
        if(data != null || !slots.containsKey(pos) || chunkData == null)
            return data;
        try {
            ByteBuffer chunk = read(chunkData, slots.get(pos), FileType.CHUNK_DATA);
            if(chunk.get() != 1)
                return null;
            data = ChunkData.createChunkDataFromBuffer(chunk, read(heightData, slots.get(pos), FileType.HEIGHT_DATA));
        }
        catch(IOException e) {
            return null;
        }
        memory.putAndMoveToLast(pos, data);
        if(memory.size() > MEMORY_LIMIT)
            memory.removeFirst();
        return data;
    }

    private ByteBuffer read(FileChannel channel, int slot, FileType type) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate((int) type.getOffset());
        // A record not written yet reads as zeros, so its marker byte is 0.
        channel.read(buffer, slot * type.getOffset());
        return buffer.clear();
    }

    public synchronized boolean contains(long pos) {
        return slots.containsKey(pos);
    }

    public synchronized boolean isEmpty() {
        return slots.isEmpty();
    }

    public synchronized LongList getPositions() {
        return new LongArrayList(slots.keySet());
    }

    @Override
    public synchronized void setChunkProgress(int x, int z, boolean finished) {
        if(finished)
            unfinished.remove(ChunkPos.asLong(x, z));
        else
            unfinished.add(ChunkPos.asLong(x, z));
    }

    @Override
    public synchronized long getOrCreate(int x, int z, FileType type) {
        long pos = ChunkPos.asLong(x, z);
        if(!slots.containsKey(pos))
            slots.put(pos, slots.size());
        return slots.get(pos) * type.getOffset();
    }

    public synchronized boolean isFullyFinished() {
        return unfinished.isEmpty();
    }

    public synchronized int getChunksToLight() {
        return unfinished.size();
    }

    /**
     * Forgets every chunk and empties the files.
     */
    public synchronized void clear() {
        memory.clear();
        slots.clear();
        unfinished.clear();
        try {
            if(chunkData != null) {
                chunkData.truncate(0);
                heightData.truncate(0);
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void close() {
        clear();
        try {
            if(chunkData != null) {
                chunkData.close();
                heightData.close();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        chunkData = null;
        heightData = null;
        closed = true;
    }
}
