/*
 * Colours the chunks the server reports as loaded by their status index and shows that status in a
 * tooltip under the cursor. receiveChunks stores each dimension's list in a static cache and bumps
 * a shared counter. tick polls the server every 20 provider ticks and rebuilds the quad cache only
 * when that counter or the viewed dimension has changed. Each packed entry carries chunk X and Z
 * in its X and Z fields and a status index in its Y field. The index picks a colour and, through
 * ChunkInfo, answers tooltip lookups.
 */
package velrifen.client.map.overlays;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.VertexCache;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.utils.MapIcons;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;
import velrifen.common.utils.misc.PosMath;

public class LoadedChunksOverlay extends MapOverlay{

    public static final String ID = "LoadedChunksOverlay";
    /**
     * Shared by all instances and keyed by dimension; a newer list for the same dimension replaces
     * the older one.
     */
    private static final Map<ResourceKey<Level>, ChunkInfo> LOADED_CHUNKS_CACHE = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Incremented on every receive; each instance compares it with its own id to detect new data.
     */
    private static final AtomicInteger UPDATE_ID = new AtomicInteger();
    /**
     * Fourteen colours, indexed by the status index in each entry's Y field.
     */
    private static final int[] COLORS = new int[]{
            0x800000FF,
            0x800033FF,
            0x800066FF,
            0x803399FF,
            0x8000FFFF,
            0x8033FFCC,
            0x8066FF66,
            0x8099FF33,
            0x80FFFF00,
            0x80FFCC00,
            0x80FF9900,
            0x80FF6600,
            0x80FF3300,
            0x80FF0000,
    };
    VertexCache grid = new VertexCache(10000, DefaultVertexFormat.POSITION_COLOR);
    PregenIconCheckBox.IconCheckboxState overlay = new PregenIconCheckBox.IconCheckboxState(false, MapIcons.CHUNKS_LOADED);
    /**
     * Starts at -1 while UPDATE_ID starts at 0, so the first tick always rebuilds.
     */
    int id = -1;
    ResourceKey<Level> lastDim = null;

    /**
     * Status indices from the server are resolved against this list, which tick refreshes every
     * 1000 ticks.
     */
    List<ChunkStatus> statusList = ChunkStatus.getStatusList();

    public LoadedChunksOverlay(){}

    public static void receiveChunks(ResourceKey<Level> dim,LongList loaded){
        LOADED_CHUNKS_CACHE.put(dim, new ChunkInfo(loaded));
        UPDATE_ID.incrementAndGet();
    }

    @Override
    public String getName(){
        return ID;
    }

    @Override
    public void cleanCaches(){
        LOADED_CHUNKS_CACHE.clear();
    }

    @Override
    public void init(){
        this.map.iconCheckbox(155,-26,14,14, Align.CENTER, Align.END, this.overlay).setTooltip(TextUtil.translate("gui.chunk_pregen.servermap.overlays.chunkoverlay.button"));
    }

    @Override
    public void tick(){
        // Sends a request every 20 provider ticks whether or not the checkbox is on.
        if(this.provider.getTick() % 20 == 0)
            NetworkManager.INSTANCE.sendToServer(new ServerMapPacket.LoadedChunkRequest(GlobalMap.INSTANCE.dimension()));
        if(this.provider.getTick() % 1000 == 0)
            this.statusList = ChunkStatus.getStatusList();
        // The rebuild is skipped only when no list has arrived since the last rebuild and the
        // dimension is unchanged. Data received for any dimension also triggers it.
        if(UPDATE_ID.get() == this.id && Objects.equals(lastDim, GlobalMap.INSTANCE.dimension()))
            return;
        this.id = UPDATE_ID.get();
        this.lastDim = GlobalMap.INSTANCE.dimension();
        // Cleared before the lookup, so a dimension without data shows no stale quads.
        grid.clear();
        ChunkInfo data = LOADED_CHUNKS_CACHE.get(this.lastDim);
        if(data == null)
            return;
        LongList chunks = data.getChunks();
        LongSet colors = new LongOpenHashSet();
        for(int i = 0, m = chunks.size();i < m;i++){
            long pos = chunks.getLong(i);
            // Shifting by 4 turns chunk coordinates into block coordinates, so chunk x = 3 becomes
            // a 16-block quad from 48 to 64.
            int x = BlockPos.getX(pos) << 4;
            int y = BlockPos.getY(pos);
            int z = BlockPos.getZ(pos) << 4;
            // This rebuild runs even while the checkbox is off, so turning it on shows current
            // data at once.
            FullMapScreen.drawQuadArea(null, x, z, x+16, z+16, grid, COLORS[y]);
            colors.add(y);
        }
    }

    @Override
    public void renderMapContents(GuiGraphics graphics, Matrix4fStack matrixStack, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks){
        if(layer == OverlayLayer.PRE_ELEMENTS && this.overlay.isChecked())
            grid.putIntoBuffer(this.bulkBuilder);
    }

    @Override
    public void fetchTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<TooltipCollection> listener){
        if(!this.overlay.isChecked() || !this.provider.isInsideMap(mouseX, mouseY))
            return;
        ChunkInfo info = LOADED_CHUNKS_CACHE.get(GlobalMap.INSTANCE.dimension());
        if(info == null)
            return;
        // The mouse position becomes world blocks and then the same chunk key that ChunkInfo
        // builds, so the lookup matches. A result of -1 means the chunk is not in the list.
        int state = info.getState(PosMath.blockToChunk(this.provider.worldX(mouseX), this.provider.worldZ(mouseY)));
        if(state < 0)
            return;
        // An index past the known status list falls back to EMPTY instead of failing the lookup.
        ChunkStatus status = state >= this.statusList.size() ? ChunkStatus.EMPTY : this.statusList.get(state);
        TooltipCollection collection = new TooltipCollection(TextUtil.translateStyled("gui.chunk_pregen.servermap.overlays.chunkoverlay.state", ChatFormatting.BOLD));
        collection.add(TextUtil.literalPascal(status.toString()));
        // Priority 100 orders this collection against others through compareTo.
        collection.withPriority(100);
        listener.accept(collection);
    }

    private static class ChunkInfo{
        LongList chunks;
        /**
         * Maps each chunk key to its status index; if a chunk appears twice, the later entry in
         * list order wins.
         */
        Long2IntMap chunkByState = new Long2IntOpenHashMap();

        public ChunkInfo(LongList chunks){
            this.chunks = chunks;
            for(int i = 0, m = chunks.size();i < m;i++) {
                long chunk = chunks.getLong(i);
                // Chunk coordinates are turned into blocks and back through PosMath.blockToChunk,
                // so the key format matches the one fetchTooltips builds from world coordinates.
                this.chunkByState.put(PosMath.blockToChunk(BlockPos.getX(chunk) << 4, BlockPos.getZ(chunk) << 4), BlockPos.getY(chunk));
            }
        }

        /**
         * Returns the same list object that was passed to receiveChunks.
         */
        public LongList getChunks(){
            return chunks;
        }

        public int getState(long chunk){
            return this.chunkByState.getOrDefault(chunk, -1);
        }
    }
}
