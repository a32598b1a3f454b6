/*
 * A region file that can load its whole file into memory once and then serve chunk reads from that
 * byte array instead of the disk. A caller calls setBulkRead before a batch of reads and
 * finishBulkRead after it; close also drops the array. The array is only a read snapshot, so reads
 * that fall back to the superclass, such as external chunks or any failed parse, go to the file
 * again. isValid turns false once the file has been closed, and closeQuietly makes that close shut
 * only the raw channel. A static helper tells whether a loaded chunk has no stored copy in its
 * region yet.
 */
package velrifen.common.utils.misc;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

import velrifen.base.mixins.common.storage.ChunkLoaderMixin;
import velrifen.base.mixins.common.storage.IOWorkerMixin;
import velrifen.base.mixins.common.storage.RegionFileCacheMixin;
import velrifen.base.mixins.common.storage.RegionFileMixin;

public class TrackedRegionFile extends RegionFile {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Set to false by close and never set back, so isValid reports whether this file has been
	 * closed.
	 */
	boolean valid = true;
	boolean closeQuietly = false;
	/**
	 * The whole file's bytes while a bulk read is active, or null; getChunkDataInputStream only
	 * uses it when it is non-null.
	 */
	byte[] cache;

	public TrackedRegionFile(RegionStorageInfo version, Path fileNameIn, Path folderIn) throws IOException {
		super(version, fileNameIn, folderIn, false);
	}

	public void closeQuietly() {
		this.closeQuietly = true;
	}

	/**
	 * Reads the full channel from position 0 into one array; on any error the trace is printed and
	 * the cache stays as it was, so reads go to disk.
	 */
	public void setBulkRead(){
		try {
			FileChannel channel = ((RegionFileMixin) this).getRawChannel();
			ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
			channel.read(buffer, 0);
			this.cache = buffer.array();
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void finishBulkRead(){
		this.cache = null;
	}

	@Override
	public void close() throws IOException {
		this.valid = false;
		this.cache = null;
		// When closeQuietly was called, only the raw channel is closed and the superclass close is
		// skipped.
		if (this.closeQuietly) {
			((RegionFileMixin) this).getRawChannel().close();
		} else
			super.close();
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Returns true when the chunk has no stored copy, and false for non-server levels or when the
	 * region cache map is missing.
	 */
	public static boolean isNotSaved(LevelChunk chunk, boolean checkFiles) {
		if (chunk.getLevel() instanceof ServerLevel) {
			ServerLevel level = (ServerLevel) chunk.getLevel();
			long region = PosMath.chunkToRegion(chunk.getPos());
			Long2ObjectLinkedOpenHashMap<RegionFile> storage = ((RegionFileCacheMixin) ((IOWorkerMixin) ((ChunkLoaderMixin) level.getChunkSource().chunkMap).getWorker()).getStorage()).getRegionCache();
			if (storage == null) return false;
			RegionFile file = storage.get(region);
			// The region is not open in the cache; with checkFiles the answer comes from whether
			// its r.X.Z.mca file is absent on disk, otherwise it counts as unsaved.
			if (file == null) {
				if (checkFiles) {
					return Files.notExists(DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT).getParent()).resolve("region").resolve("r." + ChunkPos.getX(region) + "." + ChunkPos.getZ(region) + ".mca"));
				}
				return true;
			}
			return !file.hasChunk(chunk.getPos());
		}
		return false;
	}

	@Override
	public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
		if (this.cache != null) {
			// A zero header entry means the chunk was never allocated.
			int offset = ((RegionFileMixin) this).getRawOffset(pos);
			if (offset == 0) {
				return null;
			}
			// The header entry packs the start sector in its upper 24 bits and the sector count in
			// its low 8 bits. For example, 0x000203 gives sector 2 and 3 sectors, so bytes 8192 to
			// 20479.
			int sector = getSectorNumber(offset);
			int sectors = getNumSectors(offset);
			int read = sectors * 4096;
			int off = sector * 4096;
			// At least 5 bytes must remain: a 4-byte length and a 1-byte version.
			if (this.cache.length - off < 5) {
				return null;
			}
			try {
				// The view is capped at the file's end, so a chunk whose sectors run past the
				// cached bytes is caught by the truncation check below.
				ByteBuffer buffer = ByteBuffer.wrap(this.cache, off, Math.min(read, this.cache.length - off));
				int length = buffer.getInt();
				if (length == 0) {
					LOGGER.warn("Chunk {} is allocated, but stream is missing", pos);
					return null;
				} else {
					byte version = buffer.get();
					// Bit 128 of the version marks chunk data kept outside the region file, which
					// the superclass reads.
					if (isExternalStreamChunk(version)) {
						return super.getChunkDataInputStream(pos);
					} else {
						// The stored length counts the version byte, so the payload is one byte
						// shorter and begins at off + 5.
						int dataLength = length - 1;
						if (buffer.remaining() < dataLength) {
							LOGGER.error("Chunk {} stream is truncated: expected {} but read {}", pos, dataLength, buffer.remaining());
							return null;
						} else if (dataLength < 0) {
							LOGGER.error("Declared size {} of chunk {} is negative", length, pos);
							return null;
						} else {
							return ((RegionFileMixin) this).createRawChunkInputStream(pos, version, new ByteArrayInputStream(this.cache, off + 5, dataLength));
						}
					}
				}
			} catch (Exception e) {
				// Any parse error is printed and falls through to the normal disk read below.
				e.printStackTrace();
			}
		}
		return super.getChunkDataInputStream(pos);
	}

	private static boolean isExternalStreamChunk(byte version) {
		return (version & 128) != 0;
	}

	private static int getNumSectors(int sectorData) {
		return sectorData & 255;
	}

	private static int getSectorNumber(int sectorData) {
		return sectorData >> 8 & 16777215;
	}
}
