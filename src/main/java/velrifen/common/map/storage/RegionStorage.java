/*
 * Stores up to 1025 gzip-compressed blobs in one region file. Slot 0 holds a registry blob and
 * slots 1 to 1024 hold one map chunk each. A fixed header holds a 2-byte version, a packed sector
 * entry per slot and then a write time per slot. The header is kept in memory and written back by
 * flushMetadata, while the blobs live in 512-byte sectors after the header. A RegionBitmap
 * allocator, rebuilt from the header on open, places them. Bulk operations copy the whole file
 * into tempData so that many reads avoid channel calls; setBulkRead must come before them and
 * finishBulkRead after.
 */
package velrifen.common.map.storage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;

import velrifen.ChunkVelrifen;
import velrifen.common.map.base.IRegistryProvider;
import velrifen.common.map.base.RegionBitmap;
import velrifen.common.map.base.RegionTimes;
import velrifen.common.map.data.MapChunk;
import velrifen.common.utils.misc.PosMath;

public class RegionStorage implements AutoCloseable {
   public static final int VERSION = 2;
   /**
    * Header layout: the version short fills bytes 0 and 1. The 1025 ints of the sector table fill
    * bytes 2 to 4101 (1025 × 4 = 4100), and the 1025 longs of write times fill 4102 to 12301 (1025
    * × 8 = 8200), so sector data starts at 12302.
    */
   private static final int SECTOR_OFFSET = 2;
   private static final int LAST_WRITE_OFFSET = 4102;
   private static final int INIT_DATA_OFFSET = 12302;
   FileChannel channel;
   /**
    * Whole-file snapshot that readRaw uses while it is set; when it is null, reads go to the
    * channel.
    */
   byte[] tempData;
   /**
    * Each entry packs a start sector index in its low 16 bits and a sector count above them; 0
    * means the slot is empty. Index 0 is the registry slot.
    */
   int[] sectors = new int[1025];
   /**
    * Write time per slot, indexed like sectors. Chunk loops treat values of 0 or below as absent,
    * and writeRegistry stores 0 for slot 0.
    */
   long[] lastWrites = new long[1025];
   int version = VERSION;
   RegionBitmap allocator = new RegionBitmap();
   /**
    * Set by single-slot writes and deletes so that close flushes the header; the bulk writers
    * flush it directly instead.
    */
   boolean dirty = false;

   /**
    * An empty or newly created file makes read return -1, which leaves the zeroed tables and the
    * current VERSION as a fresh region. A file shorter than the header reads as zeros past its
    * end.
    */
   public RegionStorage(IFileChannelProvider fileProvider) throws IOException {
      this.channel = fileProvider.open();
      ByteBuffer buffer = ByteBuffer.allocate(INIT_DATA_OFFSET);
      if (this.channel.read(buffer, 0L) != -1) {
         this.version = buffer.getShort(0);
         buffer.position(SECTOR_OFFSET).asIntBuffer().get(this.sectors);
         buffer.position(LAST_WRITE_OFFSET).asLongBuffer().get(this.lastWrites);
         long fileSize = fileProvider.size();

         // Only entries with a nonzero width whose start lies inside the file are marked as used
         // in the allocator. The other entries are logged and stay in the table without being
         // marked.
         for(int i = 0; i < 1025; ++i) {
            int sector = this.sectors[i];
            if (sector != 0) {
               int sectorIndex = this.sectorIndex(sector);
               int sectorSize = this.sectorSize(sector);
               if (sectorSize == 0) {
                  ChunkVelrifen.LOGGER.info("File: " + fileProvider.name() + ", has a zero sector width at sector " + sectorIndex);
               } else if ((long)this.byteOffset(sectorIndex) > fileSize) {
                  ChunkVelrifen.LOGGER.info("File: " + fileProvider.name() + ", has a sector that exceeds the file at sector " + sectorIndex + ", index: " + i);
               } else {
                  this.allocator.force(sectorIndex, sectorSize);
               }
            }
         }

      }
   }

   /**
    * Resets only the in-memory version and tables; the allocator is untouched, nothing is written
    * and dirty is not set. The file changes only when a later call flushes the header.
    */
   public void clearMigrate() {
      if (this.version != VERSION) {
         this.version = VERSION;
         Arrays.fill(this.sectors, 0);
         Arrays.fill(this.lastWrites, 0L);
      }
   }

   /**
    * Re-encodes every stored chunk from the old format into VERSION and returns true, or returns
    * false with no work when the versions already match. Each chunk is decoded with the old
    * this.version and passed to write, which frees its old sectors and may reuse them. Reading
    * from the snapshot taken first keeps chunks not yet migrated intact even if their space is
    * overwritten.
    */
   public boolean handleVersionMigration(IRegistryProvider registry, int x, int z) {
      if (this.version != VERSION) {
         ChunkVelrifen.LOGGER.info("Migrating Region [x=" + x + ", z=" + z + "] From Version [" + this.version + "] to Version [" + VERSION + "]");

         try {
            this.setBulkRead();

            for(int i = 1; i < this.sectors.length; ++i) {
               if (this.sectors[i] != 0 && this.lastWrites[i] > 0L) {
                  byte[] chunkData = this.read(i);
                  if (chunkData != null) {
                     MapChunk mapChunk = new MapChunk(registry, new FriendlyByteBuf(Unpooled.wrappedBuffer(chunkData)), this.version);
                     this.write(mapChunk.pos(), this.lastWrites[i], mapChunk, registry);
                  }
               }
            }

            // this.version still holds the old number here, so it is logged before the update
            // below.
            ChunkVelrifen.LOGGER.info("Migrated Region [x=" + x + ", z=" + z + "] From Version [" + this.version + "] to Version [" + VERSION + "]");
            this.version = VERSION;
         } finally {
            this.finishBulkRead();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Loads the whole file into one heap array, with its length cast to int. On failure the error
    * is printed and tempData keeps its previous value.
    */
   protected void setBulkRead() {
      try {
         ByteBuffer buffer = ByteBuffer.allocate((int)this.channel.size());
         this.channel.read(buffer, 0L);
         this.tempData = buffer.array();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   protected void finishBulkRead() {
      this.tempData = null;
   }

   /**
    * Returns {bytes, chunks} for chunk slots with data and a positive write time. Each blob is
    * counted only up to its last nonzero byte, which drops the zero padding of its final sector: a
    * two-sector entry (1024 bytes) whose last nonzero byte is at 700 adds 701.
    */
   public int[] countSize() {
      int size = 0;
      int count = 0;

      for(int i = 1; i < this.sectors.length; ++i) {
         if (this.sectors[i] != 0 && this.lastWrites[i] > 0L) {
            ByteBuffer buffer = this.readRaw(i);

            for(int j = buffer.remaining() - 1; j >= 0; --j) {
               if (buffer.get(j) != 0) {
                  size += j + 1;
                  break;
               }
            }

            ++count;
         }
      }

      return new int[]{size, count};
   }

   /**
    * Reads only the write-time table of a file, without opening it as a region, and returns the
    * largest value over slots 1 to 1024; the registry slot is skipped. Unlike getNewestChunk, zero
    * times are compared too. Any I/O failure returns -1.
    */
   public static long fetchNewestChunk(Path path) {
      try {
         try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            ByteBuffer buffer = ByteBuffer.allocate(8200);
            channel.read(buffer, LAST_WRITE_OFFSET);
            long ret = -1L;

            for(int i = 1; i < 1025; ++i) {
               // The buffer starts at LAST_WRITE_OFFSET, so the time for slot i sits at i * 8.
               long time = buffer.getLong(i * 8);
               if (time > ret) {
                  ret = time;
               }
            }

            return ret;
         }
      } catch (Exception e) {
         return -1L;
      }
   }

   /**
    * A second call returns at once because channel is set to null below.
    */
   public void close() throws Exception {
      if (this.channel == null) {
         return;
      }

      if (this.dirty) {
         this.dirty = false;
         this.flushMetadata();
      }

      this.channel.close();
      this.channel = null;
   }

   /**
    * Writes the 12302-byte header at offset 0; the flip limits the write to exactly the header.
    */
   public void flushMetadata() throws Exception {
      ByteBuffer buffer = ByteBuffer.allocate(INIT_DATA_OFFSET);
      buffer.putShort((short)(this.version & '\uffff'));
      buffer.position(SECTOR_OFFSET).asIntBuffer().put(this.sectors);
      buffer.position(LAST_WRITE_OFFSET).asLongBuffer().put(this.lastWrites);
      buffer.position(INIT_DATA_OFFSET).flip();
      this.channel.write(buffer, 0L);
   }

   public int getVersion() {
      return this.version;
   }

   public long getLastWritetime(ChunkPos pos) {
      return this.lastWrites[this.index(pos)];
   }

   /**
    * Shifts the times of slots 1 to 1024 down to indices 0 to 1023 and drops the registry slot.
    * fetchAllOutdated reads RegionTimes with the same shift.
    */
   public RegionTimes readAllTimes() {
      long[] readTimes = new long[1024];

      for(int i = 0; i < 1024; ++i) {
         readTimes[i] = this.lastWrites[i + 1];
      }

      return new RegionTimes(readTimes);
   }

   /**
    * Returns the largest positive chunk write time, or -1 when no chunk has one.
    */
   public long getNewestChunk() {
      long ret = -1L;

      for(int i = 1; i < 1025; ++i) {
         if (this.lastWrites[i] > 0L && this.lastWrites[i] > ret) {
            ret = this.lastWrites[i];
         }
      }

      return ret;
   }

   /**
    * Decodes every chunk slot that has data and a positive write time, reading through a snapshot.
    * Blobs that fail to decompress are skipped.
    */
   public List<MapChunk> fetchAll(IRegistryProvider provider) {
      this.setBulkRead();
      List<MapChunk> parts = new ObjectArrayList();

      try {
         for(int i = 1; i < this.sectors.length; ++i) {
            if (this.sectors[i] != 0 && this.lastWrites[i] > 0L) {
               byte[] chunkData = this.read(i);
               if (chunkData != null) {
                  parts.add(new MapChunk(provider, new FriendlyByteBuf(Unpooled.wrappedBuffer(chunkData)), this.version));
               }
            }
         }
      } finally {
         this.finishBulkRead();
      }

      return parts;
   }

   /**
    * Bit i - 1 of allowedChunks selects slot i. No snapshot is taken, so each chunk is read from
    * the channel.
    */
   public List<MapChunk.TimedMapChunk> fetchAll(IRegistryProvider provider, BitSet allowedChunks) {
      List<MapChunk.TimedMapChunk> parts = new ObjectArrayList();

      for(int i = 1; i < this.sectors.length; ++i) {
         if (this.sectors[i] != 0 && this.lastWrites[i] > 0L && allowedChunks.get(i - 1)) {
            byte[] chunkData = this.read(i);
            if (chunkData != null) {
               parts.add((new MapChunk(provider, new FriendlyByteBuf(Unpooled.wrappedBuffer(chunkData)), this.version)).asTimed(this.lastWrites[i]));
            }
         }
      }

      return parts;
   }

   /**
    * Returns the chunks stored later than the caller's times, comparing slot i against
    * gameTick.get(i - 1). The test is strict, so a chunk whose time equals the caller's is left
    * out.
    */
   public List<MapChunk.TimedMapChunk> fetchAllOutdated(IRegistryProvider provider, RegionTimes gameTick) {
      List<MapChunk.TimedMapChunk> parts = new ObjectArrayList();

      for(int i = 1; i < this.sectors.length; ++i) {
         if (this.sectors[i] != 0 && this.lastWrites[i] > gameTick.get(i - 1)) {
            byte[] chunkData = this.read(i);
            if (chunkData != null) {
               parts.add((new MapChunk(provider, new FriendlyByteBuf(Unpooled.wrappedBuffer(chunkData)), this.version)).asTimed(this.lastWrites[i]));
            }
         }
      }

      return parts;
   }

   /**
    * Returns null for an empty slot or for a blob that can't be read or decompressed.
    */
   public MapChunk read(IRegistryProvider registry, ChunkPos pos) {
      byte[] chunkData = this.read(this.index(pos));
      if (chunkData == null) {
         return null;
      } else {
         return new MapChunk(registry, new FriendlyByteBuf(Unpooled.wrappedBuffer(chunkData)), this.version);
      }
   }

   public byte[] readRegistry() {
      return this.read(0);
   }

   private byte[] read(int index) {
      ByteBuffer dataBuffer = this.readRaw(index);
      if (dataBuffer == null) {
         return null;
      } else {
         return this.uncompress(dataBuffer);
      }
   }

   /**
    * Returns the full sector span with position 0, zero-padded past the stored bytes. From the
    * snapshot it copies at most what the file holds after offset, since the last blob's final
    * sector may run past the file's end. An offset beyond the snapshot throws and yields null.
    */
   private ByteBuffer readRaw(int index) {
      int sector = this.sectors[index];
      if (sector == 0) {
         return null;
      } else {
         ByteBuffer dataBuffer = ByteBuffer.allocate(this.sectorSize(sector) * 512);

         try {
            int offset = this.byteOffset(this.sectorIndex(sector));
            if (this.tempData != null) {
               dataBuffer.put(this.tempData, offset, Math.min(dataBuffer.remaining(), this.tempData.length - offset));
            } else {
               this.channel.read(dataBuffer, (long)offset);
            }

            dataBuffer.position(0);
         } catch (Exception e) {
            return null;
         }

         return dataBuffer;
      }
   }

   /**
    * Writes many chunks with one file write. The snapshot is copied into a Netty buffer and each
    * chunk's compressed blob is placed at its new sector offset in that image. The whole image and
    * then the header are written from offset 0.
    */
   public void writeBulk(List<MapChunk.TimedMapChunk> parts, IRegistryProvider registry) {
      this.setBulkRead();
      // Without the snapshot the image below would overwrite the stored chunks with zeros.
      if (this.tempData == null) {
         return;
      }
      ByteBuf totalBuffer = Unpooled.buffer();
      totalBuffer.writeBytes(this.tempData);
      int writeSize = totalBuffer.writerIndex();
      EnumSet<MapPermission.MapAction> actions = EnumSet.allOf(MapPermission.MapAction.class);
      ByteBuf tempBuffer = Unpooled.buffer();

      for(int i = 0; i < parts.size(); ++i) {
         MapChunk.TimedMapChunk entry = parts.get(i);
         entry.chunk().write(registry, new FriendlyByteBuf(tempBuffer.clear()), actions);
         ByteBuffer compressed = this.compress(ByteBufUtil.getBytes(tempBuffer));
         if (compressed != null) {
            int index = this.index(entry.chunk().pos());
            int size = this.countSectorSize(compressed.remaining());
            // Freeing before allocating lets the new blob reuse the old space; the old bytes stay
            // in the image until something overwrites them.
            if (this.sectors[index] != 0) {
               int oldSector = this.sectors[index];
               this.allocator.free(this.sectorIndex(oldSector), this.sectorSize(oldSector));
               this.sectors[index] = 0;
            }

            int sectorIndex = this.allocator.allocate(size);
            this.sectors[index] = this.packSector(sectorIndex, size);
            this.lastWrites[index] = entry.gameTick();
            int startOffset = this.byteOffset(sectorIndex);
            // Grows the image when a blob ends past it, for example at the end of the file;
            // capacity must be raised before writerIndex can move there.
            if (startOffset + compressed.remaining() > totalBuffer.capacity()) {
               totalBuffer.capacity(startOffset + compressed.remaining());
            }

            totalBuffer.writerIndex(startOffset).writeBytes(compressed);
            // writeSize tracks the furthest byte written, so the final write covers the original
            // file and every blob placed beyond it.
            writeSize = Math.max(writeSize, totalBuffer.writerIndex());
         }
      }

      // The image already holds every byte needed, so the snapshot is released before the file
      // write.
      this.finishBulkRead();

      try {
         // The image still carries the old header bytes; flushMetadata then overwrites them with
         // the updated tables.
         this.channel.write(ByteBuffer.wrap(ByteBufUtil.getBytes(totalBuffer.writerIndex(writeSize))), 0L);
         this.flushMetadata();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Rebuilds the tables from parts alone. The tables and allocator are cleared, slot 0 included,
    * so the registry blob is dropped, and each blob gets fresh sectors from the emptied allocator.
    */
   public void rewriteFile(List<MapChunk.TimedMapChunk> parts, IRegistryProvider provider) {
      this.allocator.clear();
      Arrays.fill(this.sectors, 0);
      Arrays.fill(this.lastWrites, 0L);
      EnumSet<MapPermission.MapAction> actions = EnumSet.allOf(MapPermission.MapAction.class);
      List<ByteBuffer> buffers = new ObjectArrayList();
      IntList indices = new IntArrayList();
      ByteBuf tempBuffer = Unpooled.buffer();

      for(int i = 0; i < parts.size(); ++i) {
         MapChunk.TimedMapChunk entry = parts.get(i);
         entry.chunk().write(provider, new FriendlyByteBuf(tempBuffer.clear()), actions);
         ByteBuffer compressed = this.compress(ByteBufUtil.getBytes(tempBuffer));
         if (compressed != null) {
            buffers.add(compressed);
            int index = this.index(entry.chunk().pos());
            int size = this.countSectorSize(compressed.remaining());
            int sectorIndex = this.allocator.allocate(size);
            this.sectors[index] = this.packSector(sectorIndex, size);
            this.lastWrites[index] = entry.gameTick();
            indices.add(index);
         }
      }

      // The buffer length comes from the last entry's offset plus its length, so that entry must
      // end furthest. With no entries the buffer is empty and only the header is written.
      int sizeOffset = indices.isEmpty() ? 0 : this.byteOffset(this.sectorIndex(this.sectors[indices.getInt(indices.size() - 1)]));
      ByteBuffer writeBuffer = ByteBuffer.allocate(indices.isEmpty() ? 0 : sizeOffset + buffers.get(buffers.size() - 1).remaining());

      // Bytes below the first blob offset stay zero, including the header region, which
      // flushMetadata fills afterwards. The file is not truncated, so bytes past the buffer's end
      // are left as they were.
      for(int i = 0; i < buffers.size(); ++i) {
         writeBuffer.position(this.byteOffset(this.sectorIndex(this.sectors[indices.getInt(i)]))).put(buffers.get(i));
      }

      try {
         this.channel.write(writeBuffer.flip(), 0L);
         this.flushMetadata();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Serializes the chunk with every MapAction and stores it under pos. The bytes are copied out
    * into an array because the compressor takes one.
    */
   public void write(ChunkPos pos, long gameTick, MapChunk chunk, IRegistryProvider registry) {
      ByteBuf buffer = Unpooled.buffer();
      chunk.write(registry, new FriendlyByteBuf(buffer), EnumSet.allOf(MapPermission.MapAction.class));
      byte[] data = new byte[buffer.writerIndex()];
      buffer.readBytes(data);
      this.write(this.index(pos), gameTick, data);
   }

   /**
    * Stores the registry blob in slot 0 with write time 0. This keeps it out of every chunk loop,
    * since those loops start at slot 1.
    */
   public void writeRegistry(byte[] data) {
      this.write(0, 0L, data);
   }

   /**
    * A compression failure leaves the slot unchanged.
    */
   private void write(int index, long gameTick, byte[] data) {
      ByteBuffer compressed = this.compress(data);
      if (compressed != null) {
         this.write(index, gameTick, compressed);
      }
   }

   /**
    * Frees the slot's old sectors before allocating so their space can be reused. The table entry
    * and time are set only after the channel write succeeds, and on failure the slot is left
    * empty. dirty makes close persist the header.
    */
   private void write(int index, long gameTick, ByteBuffer buffer) {
      int sectorSize = this.countSectorSize(buffer.remaining());
      if (this.sectors[index] != 0) {
         int postSector = this.sectors[index];
         this.allocator.free(this.sectorIndex(postSector), this.sectorSize(postSector));
         this.sectors[index] = 0;
      }

      int sector = this.allocator.allocate(sectorSize);

      try {
         this.channel.write(buffer, (long)this.byteOffset(sector));
         this.sectors[index] = this.packSector(sector, sectorSize);
         this.lastWrites[index] = gameTick;
         this.dirty = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Clears the slot and frees its sectors in memory only; the blob bytes stay in the file until
    * overwritten. Returns false if the slot was already empty.
    */
   public boolean delete(ChunkPos pos) {
      int index = this.index(pos);
      if (this.sectors[index] == 0) {
         return false;
      } else {
         int sector = this.sectors[index];
         this.sectors[index] = 0;
         this.lastWrites[index] = 0L;
         this.allocator.free(this.sectorIndex(sector), this.sectorSize(sector));
         this.dirty = true;
         return true;
      }
   }

   /**
    * Empties the file and writes a fresh header with the current version. dirty is still set, so
    * close writes the header once more.
    */
   public void deleteAll() {
      Arrays.fill(this.sectors, 0);
      Arrays.fill(this.lastWrites, 0L);

      try {
         this.channel.truncate(0L);
         this.allocator.clear();
         this.flushMetadata();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.dirty = true;
   }

   /**
    * Reads the gzip stream from the start of the backing array and ignores the buffer's position.
    * The first int is the uncompressed length, and exactly that many bytes are read after it. Any
    * failure, including a truncated stream, returns null.
    */
   private byte[] uncompress(ByteBuffer compressed) {
      try {
         try (DataInputStream stream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(compressed.array())))) {
            byte[] bytes = new byte[stream.readInt()];
            stream.readFully(bytes);
            return bytes;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Produces gzip of a 4-byte length followed by the data, the format that uncompress expects.
    */
   private ByteBuffer compress(byte[] uncompressed) {
      ByteArrayOutputStream compressedData = new ByteArrayOutputStream(uncompressed.length);

      try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(compressedData))) {
         out.writeInt(uncompressed.length);
         out.write(uncompressed);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }

      // toByteArray runs after the try block has closed the stream, which writes the gzip trailer;
      // reading the bytes earlier would miss it.
      return ByteBuffer.wrap(compressedData.toByteArray());
   }

   /**
    * Sector 5, for example, starts at 12302 + 5 * 512 = 14862.
    */
   private int byteOffset(int sectionIndex) {
      return INIT_DATA_OFFSET + sectionIndex * 512;
   }

   /**
    * Chunk slots start at 1 because slot 0 belongs to the registry.
    */
   private int index(ChunkPos pos) {
      int posInt = PosMath.chunkInRegion(pos);
      return 1 + posInt;
   }

   /**
    * Rounds up to whole 512-byte sectors, and + binds tighter than >>. So 1000 bytes gives (1000 +
    * 511) >> 9 = 2, 512 bytes gives 1 and 0 bytes gives 0.
    */
   private int countSectorSize(int byteSize) {
      return byteSize + 512 - 1 >> 9;
   }

   /**
    * Index 5 with 2 sectors packs to (2 << 16) | 5 = 131077. Only the low 16 bits of the index are
    * kept.
    */
   private int packSector(int sectorIndex, int sectorSize) {
      int indexBits = sectorIndex & '\uffff';
      int widthBits = sectorSize << 16;
      return widthBits | indexBits;
   }

   private int sectorIndex(int packed) {
      return packed & '\uffff';
   }

   private int sectorSize(int packed) {
      return packed >> 16;
   }

   /**
    * Supplies the region's channel, plus the file's size and name for the constructor's checks and
    * log messages.
    */
   public interface IFileChannelProvider {
      FileChannel open() throws IOException;

      void delete() throws IOException;

      long size() throws IOException;

      String name();
   }

   public static class FileChannelProvider implements IFileChannelProvider {
      Path path;

      public FileChannelProvider(Path path) {
         this.path = path;
      }

      /**
       * CREATE brings a missing file into being empty, and the constructor treats an empty file as
       * a fresh region.
       */
      public FileChannel open() throws IOException {
         return FileChannel.open(this.path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
      }

      public void delete() throws IOException {
         Files.delete(this.path);
      }

      public long size() throws IOException {
         return Files.size(this.path);
      }

      public String name() {
         return this.path.toString();
      }
   }
}
