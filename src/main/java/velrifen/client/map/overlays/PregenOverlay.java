/*
 * Tracks pregeneration tasks in a static map and draws their queued and completed chunk areas on
 * the map as translucent quads in two colours. The static callbacks onTaskStarted,
 * onChunkCompleted and onRegionCompleted mutate a task and bump its lastState counter. tick
 * rebuilds a task's greedy mesh only when that counter differs from the one stored with the cached
 * mesh, and drops meshes of removed tasks. renderMapContents feeds the cached vertices for the
 * viewed dimension into the shared bulk builder, and fetchTooltips reports the status of the chunk
 * under the cursor for every task covering it.
 */
package velrifen.client.map.overlays;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongConsumer;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.BitSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.VertexCache;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.greedy.GreedyMesher;
import velrifen.client.map.utils.greedy.GridStorage;
import velrifen.common.utils.misc.PosMath;

public class PregenOverlay extends MapOverlay {

    public static final String ID = "PregenOverlay";

    /**
     * Static and keyed by task UUID, so task state persists independently of any overlay instance.
     */
    private static final Map<UUID, PregenTask> TASKS = new Object2ObjectLinkedOpenHashMap<>();

    /**
     * Per-instance mesh cache keyed by the same UUIDs as TASKS.
     */
    Map<UUID, MeshEntry> meshes = new Object2ObjectLinkedOpenHashMap<>();

    /**
     * regions maps a region key to a BitSet of the chunks it contains; lastState is a version
     * counter incremented on every completion.
     */
    public record PregenTask(ResourceKey<Level> dim, Long2ObjectMap<BitSet> regions, LongSet completedRegions,
                             LongSet completedChunks, AtomicInteger lastState) {
    }

    @Override
    public String getName() {
        return ID;
    }

    @Override
    public void tick() {
        for (Map.Entry<UUID, PregenTask> entry : TASKS.entrySet()) {
            UUID id = entry.getKey();
            PregenTask task = entry.getValue();
            MeshEntry mesh = this.meshes.get(id);
            // Unchanged versions keep their mesh; a new task has no mesh yet, so it is built on
            // its first tick.
            if (mesh != null && mesh.id == task.lastState.get()) continue;
            this.meshes.put(id, new MeshEntry(task.dim(), generateMesh(task), task.lastState.get()));
        }
        // Removes cached meshes whose task is no longer in TASKS.
        this.meshes.keySet().retainAll(TASKS.keySet());
    }

    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack viewMatrix, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks) {
        // Drawn in the PRE_ELEMENTS pass.
        if (layer != OverlayLayer.PRE_ELEMENTS) return;
        ResourceKey<Level> dim = GlobalMap.INSTANCE.dimension();

        for (MeshEntry entry : this.meshes.values()) {
            if (!dim.equals(entry.dim())) continue;
            entry.cache().putIntoBuffer(this.bulkBuilder);
        }


    }

    @Override
    public void fetchTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<TooltipCollection> listener) {
        // A non-null integrated server means single player, which adds one extra line for
        // completed chunks.
        boolean isSinglePlayer = ServerLifecycleHooks.getCurrentServer() != null;
        ResourceKey<Level> dim = GlobalMap.INSTANCE.dimension();
        long chunkPos = PosMath.blockToChunk(provider.worldX(mouseX), provider.worldZ(mouseY));
        long region = PosMath.chunkToRegion(chunkPos);

        // Empty fallback, so a region missing from a task reads as not covering the chunk.
        BitSet set = new BitSet(1024);
        boolean send = false;
        TooltipCollection collection = new TooltipCollection(TextUtil.translate("gui.chunk_pregen.servermap.overlays.pregenoverlay.header"));
        for (PregenTask task : TASKS.values()) {
            if (!dim.equals(task.dim())) continue;
            // Tasks in another dimension, or not including this chunk, add nothing.
            if (!task.regions.getOrDefault(region, set).get(PosMath.chunkInRegion(chunkPos))) continue;
            send = true;
            // A chunk counts as completed if its whole region is done or the chunk itself is
            // recorded.
            if (task.completedRegions().contains(region) || task.completedChunks().contains(chunkPos)) {
                collection.add(TextUtil.translate("gui.chunk_pregen.servermap.overlays.pregenoverlay.completed"));
                if (isSinglePlayer) {
                    collection.add(TextUtil.translate("gui.chunk_pregen.servermap.overlays.pregenoverlay.singleplayer"));
                }
            } else {
                collection.add(TextUtil.translate("gui.chunk_pregen.servermap.overlays.pregenoverlay.queued"));
            }

        }
        // The tooltip is emitted only if at least one task covers the chunk, with one status line
        // per covering task.
        if (send) listener.accept(collection);
    }

    private VertexCache generateMesh(PregenTask task) {
        GreedyMesher todo = new GreedyMesher();
        GreedyMesher done = new GreedyMesher();
        for (Long2ObjectMap.Entry<BitSet> entry : task.regions.long2ObjectEntrySet()) {
            long region = entry.getLongKey();
            if (task.completedRegions.contains(region)) {
                done.store(GridStorage.copy(region, entry.getValue()));
            } else {
                todo.store(GridStorage.copy(region, entry.getValue()));
            }
        }
        task.completedChunks().forEach((LongConsumer) todo::removeChunk);
        task.completedChunks().forEach((LongConsumer) done::addChunk);

        VertexCache cache = new VertexCache(1_000, DefaultVertexFormat.POSITION_COLOR);
        // Queued and completed areas get different translucent colours in the same vertex cache.
        todo.mesh((x, y, w, h) -> FullMapScreen.drawQuadArea(null, x, y, w, h, cache, 0x44065280));
        done.mesh((x, y, w, h) -> FullMapScreen.drawQuadArea(null, x, y, w, h, cache, 0x440C7A38));

        return cache;
    }

    public static void onTaskStarted(UUID id, ResourceKey<Level> dim, Long2ObjectMap<BitSet> regions) {
        // Replaces any task with the same id, starting with empty completion sets and version 0;
        // regions is kept by reference.
        TASKS.put(id, new PregenTask(dim, regions, new LongLinkedOpenHashSet(), new LongLinkedOpenHashSet(), new AtomicInteger()));
    }

    /**
     * Updates for unknown task ids are ignored.
     */
    public static void onChunkCompleted(UUID id, long chunk) {
        PregenTask task = TASKS.get(id);
        if (task == null) return;
        task.completedChunks().add(chunk);
        task.lastState().incrementAndGet();
    }

    public static void onRegionCompleted(UUID id, long region) {
        PregenTask task = TASKS.get(id);
        if (task == null) return;
        // Once a region is complete its per-chunk entries are dropped, because completedRegions
        // now covers them; this keeps completedChunks small.
        task.completedChunks().removeIf((LongPredicate) chunk -> PosMath.chunkToRegion(chunk) == region);
        task.completedRegions().add(region);
        task.lastState().incrementAndGet();
    }

    public static void removeTask(UUID id) {
        TASKS.remove(id);
    }

    public static void clearAllTasks() {
        TASKS.clear();
    }

    /**
     * id holds the task's lastState value at build time and is compared against it in tick.
     */
    public record MeshEntry(ResourceKey<Level> dim, VertexCache cache, int id) {
    }
}
