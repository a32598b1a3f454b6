/*
 * Holds the map data for one region of 32 by 32 chunks (512 by 512 blocks): a 4x4 grid of biome
 * ids per chunk, the structures in each chunk, the slime chunks, and the texture they are painted
 * into. The data comes from load(), which reads the gzip format written by save(), or from
 * update(), which samples the world provider. Both set generated and, if a texture is held, paint
 * it through uploadPixels and storeImage. The texture is shared with remove() under lock, so a
 * region can be dropped while another thread is still filling it. getStructures walks the
 * per-chunk structure maps through EntryIterator, turning chunk-relative offsets into
 * region-relative block offsets.
 */
package velrifen.client.biomeView.manager;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;

import velrifen.client.biomeView.texture.TextureManager;
import velrifen.client.biomeView.utils.IAreaRenderer;

public class GridEntry {
    /**
     * Packed ChunkPos of region coordinates, not chunk coordinates; getRegionX and getRegionZ
     * unpack it, and each region spans 512 blocks.
     */
    final long regionFile;
    /**
     * Value of GridManager's renderIndex when this entry was made; GridManager uses it to drop
     * results from before a refresh.
     */
    final int renderIndex;
    TextureManager.MiniTexture texture;
    /**
     * Indexed [chunkZ * 32 + chunkX][cellZ * 4 + cellX], with one cell for each 4x4 block column.
     */
    int[][] biomeData = new int[32 * 32][16];
    /**
     * Keyed by chunk index, as in biomeData; update() only adds chunks that have at least one
     * structure.
     */
    Short2ObjectMap<Object2LongMap<Structure>> structures = new Short2ObjectLinkedOpenHashMap<>();
    LongList slimeChunks = new LongArrayList();
    boolean generated = false;
    boolean structuresGenerated = false;
    int uploaded = 0;
    /**
     * Guards texture between the thread that fills the entry and remove().
     */
    Object lock = new Object();
    Path baseFolder;

    public GridEntry(long regionFile, int index) {
        this.regionFile = regionFile;
        this.renderIndex = index;
    }

    public long getRegionFile() {
        return regionFile;
    }

    public int getRenderIndex() {
        return renderIndex;
    }

    public int getRegionX(){
        return ChunkPos.getX(regionFile);
    }

    public int getRegionZ(){
        return ChunkPos.getZ(regionFile);
    }

    // Chunk index within the region, then the 4x4 biome cell within that chunk
    public int getBiomeId(int xPos, int zPos){
        // xPos and zPos are block offsets within the region, 0 to 511; for example (37, 70) gives
        // chunk 4 * 32 + 2 = 130 and cell 1 * 4 + 1 = 5.
        return biomeData[((zPos>>4)<<5)|(xPos>>4)][(((zPos&15)>>2)<<2)|((xPos&15)>>2)];
    }

    public boolean isGenerated() {
        return generated;
    }

    public LongList getSlimeChunks() {
        return slimeChunks;
    }

    public Iterable<PositionedStructure> getStructures(){
        return () -> new EntryIterator(structures.short2ObjectEntrySet().iterator());
    }

    public void load(IWorldProvider provider, Registry<Structure> registry, byte[] data){
        try(DataInputStream stream = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(data))))) {
            // 1024 chunks times 16 ints times 4 bytes is 65536 bytes; ByteBuffer's default
            // big-endian order matches save().
            byte[] biomes = new byte[4096 * 16];
            stream.readFully(biomes);
            IntBuffer buffer = ByteBuffer.wrap(biomes).asIntBuffer();
            this.slimeChunks.clear();
            for(int i = 0; i < 1024; i++) {
                buffer.get(biomeData[i]);
                // Slime chunks are not stored in the file, so they are computed again from the
                // provider.
                loadSlimeChunkInfo(provider, i);
            }
            // Built separately and swapped in at the end, and generated is set only after the
            // whole read succeeds; on an exception the entry stays ungenerated, so update() fills
            // it instead.
            Short2ObjectMap<Object2LongMap<Structure>> structures = new Short2ObjectLinkedOpenHashMap<>();
            int size = stream.readInt();
            // Each record holds a short chunk index and an int count, then that many pairs of
            // registry id and packed position.
            for(int i = 0; i < size; i++){
                short key = stream.readShort();
                int structureMap = stream.readInt();
                Object2LongMap<Structure> map = new Object2LongLinkedOpenHashMap<>();
                for(int j = 0; j < structureMap; j++){
                    map.put(registry.byId(stream.readInt()), stream.readLong());
                }
                structures.put(key, map);
            }
            this.structures = structures;
            this.generated = true;
            if(texture != null) {
                synchronized (lock) {
                    // Checked again under the lock because remove() may have released the texture
                    // since the first check.
                    if(texture != null) {
                        texture.prepCache();
                        uploadPixels(provider);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public byte[] save(Registry<Structure> registry){
        ByteBuffer buffer = ByteBuffer.allocate(4096 * 16);
        IntBuffer temp = buffer.asIntBuffer();
        for(int i = 0; i < 1024; i++) {
            temp.put(this.biomeData[i]);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Uses the layout that load() reads back: raw biome bytes, then the structure records.
        try(DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))){
            data.write(buffer.array());
            data.writeInt(structures.size());
            for(Short2ObjectMap.Entry<Object2LongMap<Structure>> entry : structures.short2ObjectEntrySet()){
                data.writeShort(entry.getShortKey());
                data.writeInt(entry.getValue().size());
                for(Object2LongMap.Entry<Structure> structure : entry.getValue().object2LongEntrySet()){
                    data.writeInt(registry.getId(structure.getKey()));
                    data.writeLong(structure.getLongValue());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Read after the try block, so closing has flushed the buffered data and written the GZIP
        // trailer.
        return stream.toByteArray();
    }

    public void update(IWorldProvider provider) {
        // An entry already filled by load() is left as it is.
        if(this.generated)
            return;
        this.slimeChunks.clear();
        for(int i = 0; i < 1024; i++) {
            this.generateBiomeData(i, provider, this.biomeData[i]);
            loadSlimeChunkInfo(provider, i);
        }
        this.generated = true;
        try {
            if(texture != null) {
                synchronized (lock) {
                    if(texture != null) {
                        texture.prepCache();
                        uploadPixels(provider);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the manager supplied no texture, in which case the entry still holds data
     * but render() draws nothing.
     */
    public boolean preloadTexture(TextureManager manager) {
        if(this.texture == null)
            this.texture = manager.allocateTexture(regionFile);
        return this.texture == null;
    }

    private void generateBiomeData(int index, IWorldProvider provider, int[] data) {
        // Block coordinates of the chunk's corner; for region x 1 and index 33 this is (32 + 1) *
        // 16 = 528, and z uses the row index >> 5 = 1.
        int xPos = (ChunkPos.getX(regionFile) * 32 + (index&31)) * 16;
        int zPos = (ChunkPos.getZ(regionFile) * 32 + (index>>5)) * 16;
        // i runs row by row over the 4x4 cells, so data[i] matches getBiomeId's cellZ * 4 + cellX;
        // the addition binds before >> 2, so x and z go to the provider in 4-block units, e.g.
        // (528 + 4) >> 2 = 133 for i = 5.
        for(int i = 0; i < 16; i++){
            data[i] = provider.getBiomeId(provider.getBiome(xPos + ((i%4) * 4) >> 2, 64, zPos + (i/4 * 4) >> 2));
        }
        // Stored under the chunk index only when the map is not empty.
        Object2LongMap<Structure> structureList = provider.getStructuresForChunk(xPos >> 4, zPos >> 4);
        if(structureList.size() > 0) {
            this.structures.put((short)index, structureList);
        }
    }

    private void loadSlimeChunkInfo(IWorldProvider provider, int index) {
        // Chunk coordinates, from the same row-major index as biomeData.
        int x = this.getRegionX() * 32 + index%32;
        int z = this.getRegionZ() * 32 + index/32;
        if(provider.isSlimeChunk(x, z)) {
            this.slimeChunks.add(ChunkPos.asLong(x, z));
        }
    }

    public void drawToTexture(TextureManager manager, IWorldProvider provider) {
        if(this.texture == null)
            return;
        // Prepares and fills the texture only the first time; later calls just upload it.
        if(!this.texture.isPrepped()){
            this.texture.prepCache();
            uploadPixels(provider);
        }
        this.texture.uploadImage();
    }

    private void uploadPixels(IWorldProvider provider) {
        for(int i = 0; i < 1024; i++){
            // Each chunk fills a 16x16 pixel block, so the texture is 512 pixels across, with one
            // pixel per block.
            int x = (i%32) * 16;
            int z = (i/32) * 16;
            this.storeImage(i, x, z, biomeData[i], provider);
        }
    }

    public void render(PoseStack stack, IAreaRenderer renderer) {
        if(this.texture == null)
            return;
        this.texture.bindTexture();
        // Drawn at the region's block origin, covering 512 blocks on each side.
        renderer.renderArea(stack, getRegionX() * 512, getRegionZ() * 512, 512, 512);
    }

    public void remove(TextureManager manager) {
        if(this.texture == null)
            return;
        synchronized (lock) {
            // Done under lock so a running load() or update() cannot paint into a texture that has
            // been handed back.
            this.texture.releaseCache();
            manager.releaseTexture(regionFile);
            this.texture = null;
        }
    }


    private void storeImage(int index, int x, int z, int[] biomes, IWorldProvider provider) {
        for(int i = 0; i < 256; i++){
            int xOff = i % 16;
            int zOff = i / 16;
            // Each 4x4 block group in the chunk takes the color of its one biome cell.
            this.texture.addPixel(x + xOff, z + zOff,  provider.getBiomeColor(biomes[((zOff >> 2) << 2) | (xOff >> 2)]));
        }
    }

    /**
     * Mutable holder that EntryIterator refills on each next().
     */
    public static class PositionedStructure{
        int xOffset, zOffset;
        Structure structure;

        public PositionedStructure set(int x, int z, Structure feature){
            this.xOffset = x;
            this.zOffset = z;
            this.structure = feature;
            return this;
        }

        public Structure getStructure() {
            return structure;
        }

        public int getXOffset() {
            return xOffset;
        }

        public int getZOffset() {
            return zOffset;
        }
    }

    private static class EntryIterator implements Iterator<PositionedStructure>{
        /**
         * One instance is reused for every result, so a caller must read each result before asking
         * for the next.
         */
        PositionedStructure value = new PositionedStructure();
        Iterator<Short2ObjectMap.Entry<Object2LongMap<Structure>>> iterator;
        int xOff, zOff;

        Iterator<Object2LongMap.Entry<Structure>> chunkIterator;

        public EntryIterator(Iterator<Short2ObjectMap.Entry<Object2LongMap<Structure>>> iterator) {
            this.iterator = iterator;
            if(iterator.hasNext()){
                nextEntry(iterator.next());
            }
        }

        private void nextEntry(Short2ObjectMap.Entry<Object2LongMap<Structure>> entry){
            short index = entry.getShortKey();
            this.xOff = ((index & 31) * 16);
            // Converts the chunk index to the chunk's block offset in the region; index 33 gives
            // (16, 16).
            this.zOff = ((index >> 5) * 16);
            this.chunkIterator = entry.getValue().object2LongEntrySet().iterator();
        }

        @Override
        public boolean hasNext() {
            // A null chunk iterator means the structure map was empty when iteration began.
            return this.chunkIterator != null && (this.chunkIterator.hasNext() || this.iterator.hasNext());
        }

        @Override
        public PositionedStructure next() {
            // Moves on through chunk maps until one still has entries.
            while(!this.chunkIterator.hasNext()){
                if(!this.iterator.hasNext()){
                    throw new NoSuchElementException();
                }
                nextEntry(this.iterator.next());
            }
            Object2LongMap.Entry<Structure> entry = this.chunkIterator.next();
            long offset = entry.getLongValue();
            // The stored long is read as a packed BlockPos offset within the chunk and added to
            // the chunk's offset.
            int x = BlockPos.getX(offset);
            int z = BlockPos.getZ(offset);
            return this.value.set(xOff + x, zOff + z, entry.getKey());
        }
    }
}
