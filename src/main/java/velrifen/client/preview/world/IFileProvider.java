package velrifen.client.preview.world;

/**
 * Where the records of one dimension's preview data live: every chunk gets one slot, at the same
 * index in the chunk file and in the height file.
 */
public interface IFileProvider {

    void setChunkProgress(int x, int z, boolean finished);

    /**
     * The byte offset of the chunk's record in the file of the given type; a new slot is taken for
     * a chunk seen the first time.
     */
    long getOrCreate(int x, int z, FileType type);

    enum FileType {
        /**
         * Marker, x, z, minY, maxY, flags, 256 block bytes and 16 biome ints.
         */
        CHUNK_DATA(1 + 4 + 4 + 2 + 2 + 1 + 256 + 16 * 4),
        /**
         * Marker and 256 heights as shorts.
         */
        HEIGHT_DATA(1 + 256 * 2);

        final long offset;

        FileType(long offset) {
            this.offset = offset;
        }

        /**
         * The size of one record, the distance between two slots.
         */
        public long getOffset() {
            return offset;
        }
    }
}
