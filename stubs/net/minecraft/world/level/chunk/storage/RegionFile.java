// Stand-in for Minecraft's RegionFile: 32x32 chunks in one .mca file. The first 4 KiB hold 1024 offsets
// (sector << 8 | sector count), the next 4 KiB 1024 timestamps; each chunk is stored in whole 4 KiB sectors as
// length (4 bytes), compression type (1 = gzip, 2 = zlib, 3 = none) and the compressed NBT.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.world.level.ChunkPos;

public class RegionFile implements AutoCloseable {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final int SECTOR_BYTES = 4096;
	private static final int CHUNK_HEADER_SIZE = 5;
	private static final byte VERSION_GZIP = 1;
	private static final byte VERSION_DEFLATE = 2;
	private static final byte VERSION_NONE = 3;
	private static final byte EXTERNAL_STREAM_FLAG = (byte) 128;
	private static final ByteBuffer PADDING_BUFFER = ByteBuffer.allocateDirect(1);
	private final RegionStorageInfo info;
	private final Path path;
	private final FileChannel file;
	private final Path externalFileDir;
	private final ByteBuffer header = ByteBuffer.allocateDirect(8192);
	private final IntBuffer offsets;
	private final IntBuffer timestamps;
	private final BitSet usedSectors = new BitSet();

	public RegionFile(RegionStorageInfo info, Path path, Path externalFileDir, boolean sync) throws IOException {
		this.info = info;
		this.path = path;
		this.externalFileDir = externalFileDir;
		this.offsets = this.header.asIntBuffer();
		this.offsets.limit(1024);
		this.header.position(4096);
		this.timestamps = this.header.asIntBuffer();
		if (sync) this.file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DSYNC);
		else this.file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
		this.usedSectors.set(0, 2);
		this.header.position(0);
		int read = this.file.read(this.header, 0L);
		if (read != -1) {
			if (read != 8192) LOGGER.warn("Region file {} has truncated header: {}", path, read);
			long size = Files.size(path);
			for (int i = 0; i < 1024; i++) {
				int offset = this.offsets.get(i);
				if (offset == 0) continue;
				int sector = getSectorNumber(offset);
				int count = getNumSectors(offset);
				if (sector < 2 || count == 0 || (long) sector * SECTOR_BYTES > size) {
					LOGGER.warn("Region file {} has an invalid sector at index {}", path, i);
					this.offsets.put(i, 0);
				} else {
					this.usedSectors.set(sector, sector + count);
				}
			}
		}
	}

	public boolean isOpen() {
		return this.file.isOpen();
	}

	public Path getPath() {
		return this.path;
	}

	public RegionStorageInfo info() {
		return this.info;
	}

	private static int getOffsetIndex(ChunkPos pos) {
		return pos.getRegionLocalX() + pos.getRegionLocalZ() * 32;
	}

	private int getOffset(ChunkPos pos) {
		return this.offsets.get(getOffsetIndex(pos));
	}

	private static int getNumSectors(int offset) {
		return offset & 255;
	}

	private static int getSectorNumber(int offset) {
		return offset >> 8 & 0xFFFFFF;
	}

	private static int sizeToSectors(int size) {
		return (size + SECTOR_BYTES - 1) / SECTOR_BYTES;
	}

	private static boolean isExternalStreamChunk(byte version) {
		return (version & EXTERNAL_STREAM_FLAG) != 0;
	}

	private Path getExternalChunkPath(ChunkPos pos) {
		return this.externalFileDir.resolve("c." + pos.x + "." + pos.z + ".mcc");
	}

	/** The chunk's data to read, or null when the chunk is not stored. */
	public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
		int offset = this.getOffset(pos);
		if (offset == 0) return null;
		int sector = getSectorNumber(offset);
		int count = getNumSectors(offset);
		ByteBuffer buffer = ByteBuffer.allocate(count * SECTOR_BYTES);
		this.file.read(buffer, (long) sector * SECTOR_BYTES);
		buffer.flip();
		if (buffer.remaining() < CHUNK_HEADER_SIZE) {
			LOGGER.error("Chunk {} header is truncated: expected {} but read {}", pos, count * SECTOR_BYTES, buffer.remaining());
			return null;
		}
		int length = buffer.getInt();
		byte version = buffer.get();
		if (length == 0) {
			LOGGER.warn("Chunk {} is allocated, but stream is missing", pos);
			return null;
		}
		if (isExternalStreamChunk(version)) {
			// A missing external .mcc file makes Files.newInputStream throw here, whereas
			// Minecraft's RegionFile logs an error and returns null.
			return this.createChunkInputStream(pos, (byte) (version & ~EXTERNAL_STREAM_FLAG), Files.newInputStream(this.getExternalChunkPath(pos)));
		}
		int dataLength = length - 1;
		if (dataLength > buffer.remaining()) {
			LOGGER.error("Chunk {} stream is truncated: expected {} but read {}", pos, dataLength, buffer.remaining());
			return null;
		}
		if (dataLength < 0) {
			LOGGER.error("Declared size {} of chunk {} is negative", length, pos);
			return null;
		}
		byte[] data = new byte[dataLength];
		buffer.get(data);
		return this.createChunkInputStream(pos, version, new ByteArrayInputStream(data));
	}

	private DataInputStream createChunkInputStream(ChunkPos pos, byte version, InputStream input) throws IOException {
		return switch (version) {
			case VERSION_GZIP -> new DataInputStream(new GZIPInputStream(input));
			case VERSION_DEFLATE -> new DataInputStream(new InflaterInputStream(input));
			case VERSION_NONE -> new DataInputStream(input);
			default -> {
				LOGGER.error("Chunk {} has invalid chunk stream version {}", pos, version);
				yield null;
			}
		};
	}

	public boolean hasChunk(ChunkPos pos) {
		return this.getOffset(pos) != 0;
	}

	/** A stream that compresses what is written and stores it as the chunk's data on close. */
	public DataOutputStream getChunkDataOutputStream(ChunkPos pos) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				byte[] data = this.toByteArray();
				RegionFile.this.write(pos, data);
			}
		};
		// Always compresses with zlib (type 2), whereas Minecraft's RegionFile uses the
		// compression type the file was opened with.
		return new DataOutputStream(new DeflaterOutputStream(bytes));
	}

	private synchronized void write(ChunkPos pos, byte[] compressed) throws IOException {
		int index = getOffsetIndex(pos);
		int old = this.offsets.get(index);
		int sectors = sizeToSectors(compressed.length + CHUNK_HEADER_SIZE);
		if (sectors >= 256) {
			Path external = this.getExternalChunkPath(pos);
			// Written straight to the target file, whereas Minecraft's RegionFile writes a
			// temporary file in the folder and then moves it into place.
			Files.write(external, compressed);
			ByteBuffer stub = ByteBuffer.allocate(CHUNK_HEADER_SIZE);
			stub.putInt(1).put((byte) (VERSION_DEFLATE | EXTERNAL_STREAM_FLAG)).flip();
			this.writeSectors(index, old, stub, 1);
			return;
		}
		ByteBuffer buffer = ByteBuffer.allocate(compressed.length + CHUNK_HEADER_SIZE);
		buffer.putInt(compressed.length + 1).put(VERSION_DEFLATE).put(compressed).flip();
		this.writeSectors(index, old, buffer, sectors);
		Files.deleteIfExists(this.getExternalChunkPath(pos));
	}

	private void writeSectors(int index, int old, ByteBuffer data, int sectors) throws IOException {
		// The old run is freed before the search, so new data can land on the chunk's own old
		// sectors; Minecraft's RegionFile allocates first and frees the old sectors only after
		// writing the header.
		if (old != 0) this.usedSectors.clear(getSectorNumber(old), getSectorNumber(old) + getNumSectors(old));
		int start = 2;
		while (true) {
			start = this.usedSectors.nextClearBit(start);
			int used = this.usedSectors.nextSetBit(start);
			if (used == -1 || used - start >= sectors) break;
			start = used;
		}
		this.usedSectors.set(start, start + sectors);
		this.file.write(data, (long) start * SECTOR_BYTES);
		this.offsets.put(index, start << 8 | sectors);
		this.timestamps.put(index, (int) (System.currentTimeMillis() / 1000L));
		this.writeHeader();
	}

	private void writeHeader() throws IOException {
		this.header.position(0);
		this.file.write(this.header, 0L);
	}

	/** Removes the chunk from the file. */
	public synchronized void clear(ChunkPos pos) throws IOException {
		int index = getOffsetIndex(pos);
		int old = this.offsets.get(index);
		if (old == 0) return;
		this.offsets.put(index, 0);
		this.timestamps.put(index, 0);
		this.writeHeader();
		Files.deleteIfExists(this.getExternalChunkPath(pos));
		this.usedSectors.clear(getSectorNumber(old), getSectorNumber(old) + getNumSectors(old));
	}

	public void flush() throws IOException {
		this.file.force(true);
	}

	/** Pads the file to whole sectors and closes it. */
	@Override
	public void close() throws IOException {
		// Minecraft's RegionFile also forces the channel to disk before closing; this stub only
		// pads and closes.
		try {
			long size = this.file.size();
			int padding = (int) ((SECTOR_BYTES - size % SECTOR_BYTES) % SECTOR_BYTES);
			if (padding > 0) {
				ByteBuffer buffer = PADDING_BUFFER.duplicate();
				buffer.position(0);
				this.file.write(buffer, size + padding - 1L);
			}
		} finally {
			this.file.close();
		}
	}
}
