/*
 * Keeps encoded map images in one data file per level, with a separate metadata file that maps
 * each position to a slot: its file offset, reserved length, bytes actually written and a tick.
 * Stores reuse the smallest free slot that fits or append at the end of the file, and deletes turn
 * slots into holes. An optional in-memory copy of the whole data file serves reads. Maintenance
 * rewrites all images compactly into a temporary file, replays stores and deletes made meanwhile
 * under a write lock, and then moves the file into place. LodedImageCache holds one instance per
 * level, each with half the image size of the one before.
 */
package velrifen.client.map.storage;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.StampedLock;
import java.util.function.LongConsumer;

import velrifen.client.map.storage.saver.IImageSaver;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.queues.PriorityExecutor;
import velrifen.common.utils.collections.Long2ObjectConcurrentOpenHashMap;

public class ImageCache {

    /**
     * Metadata format version. Version 0 has no header and slots without written length or tick.
     * Version 1 has the new slot layout, but its images still have to be re-encoded by
     * migrateTextures.
     */
    private static final int VERSION = 2;
    /**
     * Header at the start of the metadata file. If it is absent, readVersion reports version 0.
     */
    private static final byte[] MAGIC_BYTES = new byte[]{8, 'C', 'T', -83, 55, -2, -17, -12};
    final DrawMode mode;
    final int size;
    final String suffix;
    /**
     * Tick given to every slot that is read from version-0 metadata, because those slots carry no
     * tick of their own.
     */
    final long migrationTick;
    int currentVersion = VERSION;

    DataSlotManager manager = new DataSlotManager();
    FileChannel dataChannel;
    Path metadata;
    /**
     * Set when slots are added, moved or removed. flush writes the metadata only while this is
     * set.
     */
    boolean dirty = false;
    /**
     * Copy of the whole data file, indexed by file offset, so slot.start can be used in it
     * directly. It is null when no copy is held.
     */
    byte[] cache;
    /**
     * store, delete and load hold read locks. Regeneration takes the write lock only while it
     * replays the changes it queued.
     */
    StampedLock maintanceLock = new StampedLock();
    /**
     * Non-null only while regenerateTextureData runs. It records each store and delete made during
     * the copy so they can be replayed onto the new file.
     */
    BlockingQueue<MigrationTrack> migration;

    public ImageCache(Path mainFolder, String suffix, boolean initalCache, DrawMode mode, int size, long migrationTick) {
        this.mode = mode;
        this.size = size;
        this.suffix = suffix;
        this.migrationTick = migrationTick;
        try {
            metadata = mainFolder.resolve("metadata_" + suffix + ".dat");
            dataChannel = FileChannel.open(mainFolder.resolve("images_" + suffix + ".dat"), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without metadata no slots exist, so the constructor returns early and skips loading the
        // cache even when initalCache is set.
        if (Files.notExists(metadata))
            return;
        try {
            var buffer = readMetadata();
            this.currentVersion = readVersion(buffer);
            this.manager.load(buffer, currentVersion, migrationTick);

            // Version-0 slots were just read in the old layout. Raising the version to 1 and
            // flushing rewrites the metadata in the new layout right away, and maintainCache then
            // schedules the texture migration.
            if (currentVersion == 0) {
                currentVersion = 1;
                dirty = true;
                flush();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (initalCache)
            loadCache();
    }

    /**
     * Reads the entire data file into a heap array. The int cast requires the file size to fit in
     * an int.
     */
    private void loadCache() {
        try {
            var buffer = ByteBuffer.allocate((int) dataChannel.size());
            dataChannel.read(buffer, 0);
            cache = buffer.array();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The absolute get does not move the position. On a match the version int is read from offset
     * 8, leaving the position at 12 for the slot table. Otherwise the position stays at 0, and the
     * slot table is parsed from the start as version 0.
     */
    private int readVersion(ByteBuffer buffer) {
        byte[] data = new byte[8];
        buffer.get(0, data);
        return Arrays.equals(data, MAGIC_BYTES) ? buffer.position(8).getInt() : 0;
    }

    /**
     * Migration takes precedence over compaction. For example, slots totalling 1000 bytes with 300
     * unused give a gap rate of 30, which meets the threshold of 25 and schedules clearing.
     */
    public void maintainCache(PriorityExecutor executor) {
        if (currentVersion == 1)
            executor.executeHighPriority("Texture Migration [Layer=" + mode.toString() + ", Lod=" + suffix + "]", this::migrateTextures);
        else if (manager.calculateGapRate() >= 25)
            executor.executeLowPriority("Texture Clearing [Layer=" + mode.toString() + ", Lod=" + suffix + "]", this::clearGaps);
    }

    private void clearGaps() {
        // A one-element array lets the lambda hand back the write-lock stamp. writeLock never
        // returns 0, so 0 here means the lock was never taken and there is nothing to release.
        long[] lock = new long[1];
        try {
            this.regenerateTextureData(stamp -> lock[0] = stamp);
        } finally {
            if (lock[0] == 0) return;
            maintanceLock.unlockWrite(lock[0]);
        }
    }

    private void migrateTextures() {
        long[] lock = new long[1];
        try {
            // Only a fully successful rewrite marks the images as re-encoded. The new version is
            // then persisted through flush.
            if (regenerateTextureData(stamp -> lock[0] = stamp)) {
                currentVersion = VERSION;
                dirty = true;
                this.flush();
            }
        } finally {
            if (lock[0] == 0) return;
            maintanceLock.unlockWrite(lock[0]);
        }
    }

    /**
     * Returns true only if the data file was replaced. On every failure path the old manager and a
     * data channel are kept, and the migration queue is cleared.
     */
    private boolean regenerateTextureData(LongConsumer lockOpener) {
        // The queue is created before the positions are captured. Any store or delete made after
        // the snapshot is therefore recorded for replay.
        this.migration = new LinkedBlockingQueue<>();
        var oldManager = manager;
        var data = manager.getKnownPositions();
        var file = metadata.getParent().resolve("images_" + suffix + "_migrating.dat");
        try {
            Files.deleteIfExists(file);
        } catch (Exception e) {
            e.printStackTrace();
            this.migration = null;
            return false;
        }

        try (FileChannel migrationChannel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);) {
            DataSlotManager newManager = new DataSlotManager();
            Long2IntMap hashes = new Long2IntOpenHashMap();
            // Each image is decoded and written again with the default saver into a fresh manager
            // that has no holes, so slots are packed one after another. The hash of the old bytes
            // is kept to detect later changes.
            for (int i = 0, m = data.size(); i < m; ++i) {
                long pos = data.getLong(i);
                try {
                    byte[] bytes = load(pos, dataChannel);
                    if (bytes == null)
                        continue;
                    hashes.put(pos, Arrays.hashCode(bytes));
                    NativeImage image = loadImage(bytes);
                    if (image != null) {
                        store(pos, IImageSaver.DEFAULT.write(image, mode), readImageAge(pos), migrationChannel, newManager);
                        NativeAllocator.deallocate(image, NativeAllocator.NativeImageType.SAVE_FILE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.migration = null;
                    return false;
                }
            }

            // From here on, store, delete and load wait, so the queue can only shrink while it is
            // being drained.
            lockOpener.accept(maintanceLock.writeLock());
            while (!migration.isEmpty()) {
                var entry = migration.poll();
                // If the position still exists and its queued hash equals the hash of the bytes
                // already copied, the copy is current. Otherwise the current bytes are copied
                // again. A position that no longer exists was deleted and is dropped from the new
                // manager.
                if (manager.get(entry.pos()) != null) {
                    if (hashes.get(entry.pos()) == entry.hash())
                        continue;
                    byte[] bytes = load(entry.pos(), dataChannel);
                    NativeImage image = loadImage(bytes);
                    if (image == null)
                        continue;
                    hashes.put(entry.pos(), Arrays.hashCode(bytes));
                    store(entry.pos(), IImageSaver.DEFAULT.write(image, mode), readImageAge(entry.pos()), migrationChannel, newManager);
                    NativeAllocator.deallocate(image, NativeAllocator.NativeImageType.SAVE_FILE);
                } else {
                    newManager.remove(entry.pos());
                }
            }
            // The new manager takes over. The old channel is set to null before it is closed, so
            // store and delete return early instead of writing into the file being replaced.
            this.manager = newManager;
            var fc = dataChannel;
            dataChannel = null;
            fc.close();
        } catch (IOException e) {
            e.printStackTrace();
            this.manager = oldManager;
            if (dataChannel == null)
                createFileChannel();
            else
                this.migration = null;
            return false;
        }


        try {
            // The atomic move replaces the data file in one step. After a failure the old channel
            // is reopened and the old manager is restored.
            Files.move(file, metadata.getParent().resolve("images_" + suffix + ".dat"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            e.printStackTrace();
            this.manager = oldManager;
            createFileChannel();
            return false;
        }

        // The new file has different offsets, so the channel is reopened on it. An in-memory copy,
        // if one is held, is reloaded. The manager swap marked the metadata dirty, so flush writes
        // the new slot table.
        createFileChannel();
        if (cache != null)
            loadCache();
        this.flush();
        return true;
    }

    /**
     * Also ends a migration by clearing the queue. It runs after both success and failure.
     */
    private void createFileChannel() {
        try {
            this.dataChannel = FileChannel.open(metadata.getParent().resolve("images_" + suffix + ".dat"), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.migration = null;
    }

    /**
     * Length of the in-memory copy. This requires the cache to be loaded.
     */
    public int size() {
        return this.cache.length;
    }

    private ByteBuffer readMetadata() throws IOException {
        try (FileChannel channel = FileChannel.open(metadata, StandardOpenOption.READ)) {
            var buffer = ByteBuffer.allocate((int) channel.size());
            channel.read(buffer, 0);
            // flip sets the limit to the bytes read and rewinds the position to 0 for parsing.
            return buffer.flip();
        }
    }

    /**
     * Returns 0 for a position that has no slot.
     */
    public long readImageAge(long pos) {
        DataSlot slot = manager.get(pos);
        return slot == null ? 0 : slot.writtenTick;
    }

    public void store(long pos, byte[] data, long writtenTick) {
        if (dataChannel == null)
            return;
        long read = maintanceLock.readLock();
        // The change is queued before the write, so a running regeneration will replay it. The
        // hash lets the replay skip images it has already copied.
        if (migration != null) {
            migration.add(new MigrationTrack(pos, Arrays.hashCode(data)));
        }
        try {
            store(pos, data, writtenTick, dataChannel, this.manager);
            updateCache(this.manager.get(pos), data);
        } finally {
            maintanceLock.unlockRead(read);
        }
    }

    /**
     * Synchronized so that concurrent stores do not lose each other's growth of the array. For
     * example, a cache of 1000 bytes and a slot at 900 with 200 bytes grows the array to 1100
     * before the copy.
     */
    private synchronized void updateCache(DataSlot slot, byte[] data) {
        byte[] c = cache;
        if (c == null || slot == null)
            return;
        if (c.length < slot.start + slot.bytes)
            c = Arrays.copyOf(c, (int) (slot.start + slot.bytes));
        System.arraycopy(data, 0, c, (int) slot.start, data.length);
        cache = c;
    }

    private void store(long pos, byte[] data, long writtenTick, FileChannel dataChannel, DataSlotManager manager) {
        if (dataChannel == null)
            return;
        // The slot may be a larger reused hole. Its bytes field stays the reserved length, while
        // written records how much of it holds the image.
        final var slot = manager.getOrCreateSlot(pos, data.length, () -> dirty = true);
        try {
            slot.written = data.length;
            slot.writtenTick = writtenTick;
            dataChannel.write(ByteBuffer.wrap(data), slot.start);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delete(long pos) {
        if (dataChannel == null)
            return;
        long read = maintanceLock.readLock();
        if (migration != null) {
            // Hash 0 marks a delete. During replay it removes the position from the new manager
            // only if the position is also gone from the current one.
            migration.add(new MigrationTrack(pos, 0));
        }
        try {
            // remove returns false for unknown positions, so deleting twice does not mark the
            // metadata dirty.
            dirty |= manager.remove(pos);
        } finally {
            maintanceLock.unlockRead(read);
        }

    }

    /**
     * Empty input yields null. Otherwise the decoded image is registered with NativeAllocator, and
     * regenerateTextureData pairs this with NativeAllocator.deallocate.
     */
    private NativeImage loadImage(byte[] data) {
        if (data.length <= 0)
            return null;
        NativeImage image = IImageSaver.DEFAULT.read(data, this.size, this.size);
        NativeAllocator.allocateLoading(image, NativeAllocator.NativeImageType.SAVE_FILE);
        return image;
    }

    public NativeImage loadImage(long pos) {
        var data = load(pos);
        if (data != null)
            return loadImage(data);
        return null;
    }

    public byte[] load(long pos) {
        long read = maintanceLock.readLock();
        try {
            return load(pos, dataChannel);
        } finally {
            maintanceLock.unlockRead(read);
        }
    }

    /**
     * Returns the full reserved length of the slot, including any unwritten tail. The in-memory
     * copy is used before the channel. A channel that is closed during the read, as happens during
     * regeneration, yields null without a trace.
     */
    private byte[] load(long pos, FileChannel dataChannel) {
        DataSlot slot = manager.get(pos);
        if (slot == null)
            return null;
        ByteBuffer data = ByteBuffer.allocate(slot.bytes);
        if (cache != null) {
            data.put(cache, (int) slot.start, slot.bytes);
            return data.array();
        }
        if (dataChannel == null)
            return null;
        try {
            dataChannel.read(data, slot.start);
            return data.array();
        } catch (AsynchronousCloseException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void unloadCache() {
        cache = null;
    }

    /**
     * Layout: 8 header bytes, a 4-byte version, then the slot table. dirty is cleared first and
     * set again if the write fails, so a later flush retries.
     */
    public void flush() {
        if (!dirty)
            return;
        dirty = false;
        var buffer = ByteBuffer.allocate(12 + manager.getStorageSize());
        buffer.put(MAGIC_BYTES);
        buffer.putInt(currentVersion);
        this.manager.save(buffer);
        try {
            Files.write(metadata, buffer.array());
        } catch (Exception e) {
            e.printStackTrace();
            dirty = true;
        }
    }

    public void close() {
        if (dataChannel == null)
            return;
        this.flush();
        try {
            this.dataChannel.close();
            this.dataChannel = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LongList getKnownPositions() {
        return this.manager.getKnownPositions();
    }

    private static class DataSlotManager {
        Long2ObjectMap<DataSlot> accessPositions = new Long2ObjectConcurrentOpenHashMap<>();
        List<DataSlot> holes = new ObjectArrayList<>();
        long biggestBytes = 0;

        /**
         * 16 bytes are the end offset plus two entry counts. A hole takes 24 bytes: start, length,
         * written and tick. A mapped slot takes 8 more for its position key. For example, 3 slots
         * and 2 holes need 16 + 48 + 96 = 160 bytes.
         */
        public int getStorageSize() {
            return 16 + holes.size() * 24 + accessPositions.size() * 32;
        }

        /**
         * Reads in the same order that save writes. Version-0 slots occupy 12 bytes each instead
         * of 24.
         */
        public void load(ByteBuffer buffer, int version, long migrationTick) {
            biggestBytes += buffer.getLong();
            int entries = buffer.getInt();

            for (int i = 0; i < entries; i++) {
                long pos = buffer.getLong();
                accessPositions.put(pos, DataSlot.of(buffer, version, migrationTick));
            }

            entries = buffer.getInt();

            for (int i = 0; i < entries; i++) {
                holes.add(DataSlot.of(buffer, version, migrationTick));
            }
        }

        public void save(ByteBuffer buffer) {
            buffer.putLong(biggestBytes);
            buffer.putInt(accessPositions.size());
            for (var item : accessPositions.long2ObjectEntrySet()) {
                buffer.putLong(item.getLongKey());
                item.getValue().write(buffer);
            }
            buffer.putInt(holes.size());
            for (var item : holes) {
                item.write(buffer);
            }
        }

        public LongList getKnownPositions() {
            return new LongArrayList(accessPositions.keySet());
        }

        /**
         * An existing slot that is large enough is reused in place. A slot that is too small is
         * replaced. The new slot is chosen before the old one is freed, so the old slot cannot be
         * picked as its own replacement. run fires only when the mapping changes.
         */
        public DataSlot getOrCreateSlot(long pos, int length, Runnable run) {
            var slot = accessPositions.get(pos);
            if (slot == null) {
                slot = getOrCreate(length);
                accessPositions.put(pos, slot);
                run.run();
            } else if (slot.bytes < length) {
                slot = getOrCreate(length);
                remove(pos);
                accessPositions.put(pos, slot);
                run.run();
            }
            return slot;
        }

        /**
         * Best fit: the smallest hole that holds length, with the first one winning ties. For
         * example, holes of 100, 40 and 60 bytes and a request for 50 pick the 60-byte hole. Holes
         * are never split. Without a fit, the slot is appended at the current end of the file.
         */
        private DataSlot getOrCreate(int length) {
            DataSlot slot;
            int index = -1;
            long lastSize = Long.MAX_VALUE;
            for (int i = 0, m = holes.size(); i < m; ++i) {
                var hole = holes.get(i);
                if (hole.bytes >= length && hole.bytes < lastSize) {
                    index = i;
                    lastSize = hole.bytes;
                }
            }
            if (index != -1)
                slot = holes.remove(index);
            else {
                slot = new DataSlot(biggestBytes, length);
                biggestBytes += length;
            }
            return slot;
        }

        public DataSlot get(long pos) {
            return accessPositions.get(pos);
        }

        public boolean remove(long pos) {
            var slot = accessPositions.remove(pos);
            if (slot == null)
                return false;
            // Clearing written and tick makes the whole slot count as gap in calculateGapRate.
            slot.written = 0;
            slot.writtenTick = 0;
            holes.add(slot);
            return true;
        }

        /**
         * Percentage of reserved bytes that hold no data, counting unwritten slot tails and whole
         * holes, truncated toward zero. With no slots, 0/0 gives NaN, which casts to 0.
         */
        public int calculateGapRate() {
            long totalSize = 0;
            long gapSize = 0;
            for (var item : accessPositions.values()) {
                totalSize += item.bytes;
                gapSize += item.bytes - item.written;
            }
            for (var item : holes) {
                totalSize += item.bytes;
                gapSize += item.bytes;
            }
            return (int) ((double) gapSize / totalSize * 100);
        }

    }

    private record MigrationTrack(long pos, int hash) {

    }

    /**
     * A region of the data file. start and bytes fix its place and reserved size. written and
     * writtenTick describe the image currently in it.
     */
    private static class DataSlot {
        final long start;
        final int bytes;
        int written;
        long writtenTick;

        /**
         * A newly appended slot is exactly as long as its data, so written equals bytes and the
         * tick starts at 0.
         */
        public DataSlot(long start, int bytes) {
            this(start, bytes, bytes, 0);
        }

        public DataSlot(long start, int bytes, int written, long writtenTick) {
            this.start = start;
            this.bytes = bytes;
            this.written = written;
            this.writtenTick = writtenTick;
        }

        /**
         * Version-0 entries lack written and tick, so the whole slot counts as written and its
         * tick is migrationTick.
         */
        public static DataSlot of(ByteBuffer buffer, int version, long migrationTick) {
            long start = buffer.getLong();
            int bytes = buffer.getInt();
            return new DataSlot(start, bytes, version > 0 ? buffer.getInt() : bytes, version > 0 ? buffer.getLong() : migrationTick);
        }

        public void write(ByteBuffer buffer) {
            buffer.putLong(start);
            buffer.putInt(bytes);
            buffer.putInt(written);
            buffer.putLong(writtenTick);
        }
    }

    /**
     * One ImageCache per level, named by its index. Level i decodes images of 512 >> i pixels, so
     * level 0 uses 512 and level 2 uses 128. Only the last level is prefetched into memory, and
     * only when prefetch is set.
     */
    public static class LodedImageCache {

        ImageCache[] images;

        public LodedImageCache(Path folder, int lods, boolean prefetch, DrawMode mode, long migrationTick) {
            if (Files.notExists(folder))
                try {
                    Files.createDirectories(folder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            images = new ImageCache[lods];

            for (int i = 0; i < lods; i++) {
                images[i] = new ImageCache(folder, "" + i, i == lods - 1 && prefetch, mode, 512 >> i, migrationTick);
            }
        }

        public LodedImageCache checkForMaintance(PriorityExecutor executor) {
            // Each level shifts its priority by -10 per index. For example, level 3 is scheduled
            // with an offset of -30.
            for (int i = images.length - 1; i >= 0; --i) {
                if (images[i] != null) {
                    images[i].maintainCache(executor.withPriorityOffset(i * -10));
                }
            }
            return this;
        }

        /**
         * Ages are read from level 0 only.
         */
        public long getImageAge(long position) {
            return this.images[0].readImageAge(position);
        }

        public void flush() {
            for (int i = 0, m = images.length; i < m; ++i)
                images[i].flush();
        }

        public void close() {
            for (int i = 0, m = images.length; i < m; ++i)
                images[i].close();
        }

        /**
         * When queued bytes are given, they are decoded directly instead of being read from
         * storage.
         */
        public NativeImage loadImage(long pos, int lod, byte[] queued) {
            ImageCache cache = images[lod];
            return queued != null ? cache.loadImage(queued) : cache.loadImage(pos);
        }

        public NativeImage loadImage(long pos, int lod) {
            return images[lod].loadImage(pos);
        }

        public void remove(long pos, int lod) {
            images[lod].delete(pos);
        }

        public void store(long pos, long tick, int lod, byte[] data) {
            images[lod].store(pos, data, tick);
        }
    }
}
