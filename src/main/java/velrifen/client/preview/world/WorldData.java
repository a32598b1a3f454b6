package velrifen.client.preview.world;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.client.preview.data.ChunkData;
import velrifen.client.preview.texture.MoveableTexture;
import velrifen.common.structures.StructureRef;
import velrifen.common.utils.misc.GenShape;

/**
 * What the preview knows about one dimension: the generated chunks (kept by the ChunkCache), their
 * slime chunks and structures, and which of them still have to be drawn.
 */
public class WorldData {
    ResourceKey<Level> dimension;
    ChunkCache cache;
    long seed;
    boolean roof;
    GenShape shape;
    int radius = 100;
    boolean focused = true;
    int view;
    boolean redraw = true;
    /**
     * Filled on the server thread as chunks are generated, drained on the client thread.
     */
    Queue<ChunkData> incoming = new ConcurrentLinkedQueue<>();
    Queue<StructureRef> incomingStructures = new ConcurrentLinkedQueue<>();
    List<StructureRef> structures = new ObjectArrayList<>();
    LongSet slimeChunks = new LongLinkedOpenHashSet();
    LongSet regions = new LongOpenHashSet();
    LongSet dirty = new LongLinkedOpenHashSet();

    /**
     * New data belongs to the dimension shown. Dimensions with a ceiling are mapped below it; the sky light flag does not change the map.
     */
    public WorldData(ResourceKey<Level> dimension, ChunkCache cache, long seed, boolean hasCeiling, boolean hasSkyLight, GenShape shape) {
        this.dimension = dimension;
        this.cache = cache;
        this.seed = seed;
        this.roof = hasCeiling;
        this.shape = shape;
    }

    /**
     * Called on the server thread for every chunk the preview task generates.
     */
    public void addChunk(ChunkAccess chunk) {
        incoming.add(new ChunkData(chunk, seed, roof));
        Registry<Structure> registry = ServerLifecycleHooks.getCurrentServer().registryAccess().registryOrThrow(Registries.STRUCTURE);
        for(Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
            if(entry.getValue().isValid())
                incomingStructures.add(new StructureRef(registry.getKey(entry.getKey()), entry.getValue()));
        }
    }

    /**
     * Takes in the chunks generated since the last tick; their file writes run on the processor.
     */
    public void update(int view, ExecutorService processor) {
        if(view != this.view)
            reload(view);
        ChunkData data;
        while((data = incoming.poll()) != null) {
            cache.put(data);
            regions.add(data.getRegion());
            if(data.isSlimeChunk())
                slimeChunks.add(data.getPosition());
            // The shading of a chunk looks at its +x and +z neighbours, so the chunks at -x and -z
            // are shaded again now that this one is known.
            finalizeChunk(data, processor);
            finalizeChunk(cache.get(data.getX() - 1, data.getZ()), processor);
            finalizeChunk(cache.get(data.getX(), data.getZ() - 1), processor);
        }
        StructureRef ref;
        while((ref = incomingStructures.poll()) != null)
            structures.add(ref);
    }

    private void finalizeChunk(ChunkData data, ExecutorService processor) {
        if(data == null)
            return;
        data.finalizeHeightData(this::getHeight);
        dirty.add(data.getPosition());
        processor.execute(() -> cache.handle(data));
    }

    private int getHeight(int x, int z, int defaultValue) {
        ChunkData data = cache.get(x >> 4, z >> 4);
        if(data == null || data.getHeights().length == 0)
            return defaultValue;
        return data.getHeights()[(z & 15) * 16 + (x & 15)];
    }

    /**
     * Draws the chunks that changed, or all of them after a reload, into the texture.
     */
    public void render(MoveableTexture texture) {
        LongCollection positions = dirty;
        if(redraw) {
            texture.clearTexture();
            positions = cache.getPositions();
            redraw = false;
        }
        int offset = radius * 16;
        for(LongIterator iterator = positions.iterator(); iterator.hasNext();) {
            long pos = iterator.nextLong();
            ChunkData data = cache.get(ChunkPos.getX(pos), ChunkPos.getZ(pos));
            if(data != null)
                texture.setChunk(data.getX() * 16 + offset, data.getZ() * 16 + offset, data.getData(view));
        }
        dirty.clear();
    }

    public void reload(int view) {
        // After the data was cleared for a new seed the old overlays go as well.
        if(cache.isEmpty()) {
            slimeChunks.clear();
            structures.clear();
            regions.clear();
        }
        this.view = view;
        this.redraw = true;
    }

    public void setFocus(ResourceKey<Level> dimension, int view) {
        focused = this.dimension.equals(dimension);
        if(focused)
            reload(view);
    }

    public boolean isFocused() {
        return focused;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        this.redraw = true;
    }

    public void setShape(GenShape shape) {
        this.shape = shape;
    }

    public ChunkData getData(int x, int z) {
        return cache.get(x, z);
    }

    public List<StructureRef> getStructures() {
        return structures;
    }

    public LongCollection getSlimeChunks() {
        return slimeChunks;
    }

    public int getGeneratedRegions() {
        return regions.size();
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public ChunkCache getCache() {
        return cache;
    }

    /**
     * Tells a preview task which chunks the preview already knows, so existing chunks it does not
     * know yet are visited again.
     */
    public LongPredicate createPredicate() {
        return cache::contains;
    }
}
