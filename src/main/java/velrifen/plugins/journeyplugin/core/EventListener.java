/*
 * Connects chunk pregeneration and deletion with the JourneyMap fullscreen map on the client.
 * Generated chunks from pregen events are copied into client-level chunks and buffered per task
 * and per 32x32-chunk region. Once that region is reported finished, they are handed to JourneyMap
 * as one mapping job, while deleted chunks are queued for remapping straight away. A popup menu on
 * the fullscreen map offers single-chunk and region actions that ask for confirmation and then
 * send a command packet to the server. It also offers two-corner area actions that use a
 * DimensionPos marker, whose rectangle follows the mouse each tick until a click fixes or cancels
 * it.
 */
package velrifen.plugins.journeyplugin.core;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongLists;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import journeymap.api.client.impl.ClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import journeymap.client.JourneymapClient;
import journeymap.client.data.DataCache;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.bus.api.SubscribeEvent;

import velrifen.base.api.TextUtil;
import velrifen.client.gui.commands.DeleteCommandScreen;
import velrifen.client.gui.commands.GenCommandScreen;
import velrifen.common.base.PregenEvent;
import velrifen.common.base.PregenTaskEvent;
import velrifen.common.deleter.tasks.DeletionSpecific;
import velrifen.common.deleter.tasks.DeletionSquareArea;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.generator.GenerationType;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.generator.tasks.SquareAreaTask;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.CommandPacket;

public class EventListener {

    /**
     * Maps a task id to a packed region coordinate and then to the chunks generated so far in that
     * region. Entries leave when their region finishes or when their task is stopped, removed or
     * cleared.
     */
    Map<UUID, Long2ObjectMap<List<LevelChunk>>> progressCache = new Object2ObjectOpenHashMap<>();

    /**
     * Each marker calls its process method once its second corner is picked. Starting a selection
     * on one marker clears the other, so at most one area selection is live.
     */
    DimensionPos deletionMarker = new DimensionPos("Area To delete", this::processDeleter);
    DimensionPos generationMarker = new DimensionPos("Area to pregen", this::processGenerator);

    public static EventListener init(){
        EventListener instance = new EventListener();
        FullscreenEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.subscribe("chunkpregen",instance::onMenuSelected);
        return instance;
    }

    @SubscribeEvent
    public void onChunkGenerated(PregenEvent.Generated event){
        Minecraft mc = Minecraft.getInstance();
        // Chunks are kept only when a client player and level exist, the event carries a task id,
        // and the chunk's dimension matches the client's current one, because each copy is built
        // against the client level.
        if(mc.player == null||mc.level==null||event.getTaskId()==null||!event.getWorld().dimension().equals(mc.level.dimension()))return;
        ChunkAccess access = event.getChunk();
        // Only full LevelChunk instances can go through toClientChunk; other ChunkAccess values
        // are skipped.
        if(access instanceof LevelChunk){
            Long2ObjectMap<List<LevelChunk>> chunks = progressCache.computeIfAbsent(event.getTaskId(), k-> new Long2ObjectOpenHashMap<>());
            ChunkPos pos = access.getPos();
            // Chunks are grouped by region. A chunk at (40, -1) lies in region (40>>5, -1>>5) =
            // (1, -1), and that pair is packed into one long with ChunkPos's own encoding.
            long region = ChunkPos.asLong(pos.getRegionX(),pos.getRegionZ());
            chunks.computeIfAbsent(region, k-> new ObjectArrayList<>()).add(this.toClientChunk((LevelChunk) access, mc.level));
        }
    }

    @SubscribeEvent
    public void onRegionFinished(PregenEvent.RegionFinished event){
        Long2ObjectMap<List<LevelChunk>> chunks = progressCache.get(event.getTaskId());
        if(chunks==null)return;
        ChunkPos pos = event.getRegionPos();
        long region = ChunkPos.asLong(pos.getRegionX(),pos.getRegionZ());
        // The region's list is removed before the emptiness check, so the task entry is dropped as
        // soon as its last buffered region finishes. A later Generated event for the same task
        // recreates it.
        List<LevelChunk> result = chunks.remove(region);
        if(chunks.isEmpty())progressCache.remove(event.getTaskId());
        // A null result means no chunk of this region was buffered, for example because every one
        // was in another dimension than the client's.
        if(result==null)return;
        JourneymapClient map = JourneymapClient.getInstance();
        // Mapping is switched on first if it is off, and the buffered chunks are then queued as
        // one MappingTask for the event's dimension. An exception from queueing is only printed.
        if(!map.isMapping())map.startMapping();
        try {
            map.queueOneOff(new MappingTask(result,event.getWorld().dimension()));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @SubscribeEvent
    public void onChunksDeleted(PregenEvent.ChunksDeleted event){
        // Deleted chunks skip the buffering and are queued as one DeletionTask with the event's
        // chunk list and dimension.
        JourneymapClient map = JourneymapClient.getInstance();
        if(!map.isMapping())map.startMapping();
        try {
            map.queueOneOff(new DeletionTask(event.getChunks(),event.getDimension()));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @SubscribeEvent
    public void onGuiOpenEvent(ScreenEvent.Closing event){
        // Closing the fullscreen map drops both area selections together with their overlays.
        if(event.getScreen() instanceof Fullscreen){
            deletionMarker.clear();
            generationMarker.clear();
        }
    }

    @SubscribeEvent
    public void onClientTickEvent(ClientTickEvent.Post event){
        // Runs every client tick so an active marker's rectangle follows the mouse. updateMouse
        // does nothing unless the fullscreen map is the current screen.
        deletionMarker.updateMouse();
        generationMarker.updateMouse();
    }

    /**
     * Builds a "Pregen" submenu with "Gen" and "Deleter" groups. Each action is a method of this
     * class that takes the BlockPos passed by the menu.
     */
    public void onMenuSelected(PopupMenuEvent.FullscreenPopupMenuEvent event){
        ModPopupMenu main = event.getPopupMenu().createSubItemList("Pregen");

        ModPopupMenu pregen = main.createSubItemList("Gen");
        pregen.addMenuItem("Open Pregen Menu",this::openGenerator);
        pregen.addMenuItem("Generate Region File",this::generateRegion);
        pregen.addMenuItem("Generate Area",this::generateArea);

        ModPopupMenu delete = main.createSubItemList("Deleter");
        delete.addMenuItem("Open Deleter Menu",this::openDeleter);
        delete.addMenuItem("Delete Chunk",this::deleteChunk);
        delete.addMenuItem("Delete Region File",this::deleteRegion);
        delete.addMenuItem("Delete Area",this::deleteArea);

    }

    private Level getClientLevel(){
        return Minecraft.getInstance().level;
    }

    /**
     * Opens the deleter screen with the current screen as parent, prefilled with the client's
     * dimension and the chunk that contains pos.
     */
    private void openDeleter(BlockPos pos){
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if(level == null)return;
        DeleteCommandScreen screen = new DeleteCommandScreen(mc.screen);
        screen.setCoordinates(level.dimension(),new ChunkPos(pos));
        mc.setScreen(screen);
    }

    /**
     * Same as openDeleter, but the screen comes from GenCommandScreen.CREATOR.
     */
    private void openGenerator(BlockPos pos){
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if(level == null)return;
        GenCommandScreen screen = GenCommandScreen.CREATOR.apply(mc.screen);
        screen.setCoordinates(level.dimension(),new ChunkPos(pos));
        mc.setScreen(screen);
    }

    /**
     * Asks for confirmation, then sends a deletion task that lists only the chunk containing pos.
     * Either answer returns to the screen that was open before.
     */
    private void deleteChunk(BlockPos pos){
        Level level = this.getClientLevel();
        if(level == null)return;
        ChunkPos chunk = new ChunkPos(pos);
        Minecraft mc = Minecraft.getInstance();
        Screen current = mc.screen;
        // Level, chunk and previous screen are captured when the menu item is used, so the request
        // targets that dimension and chunk even if the confirmation comes later.
        ConfirmScreen screen = new ConfirmScreen((confirmed)->{
            if(confirmed){
                NetworkManager.INSTANCE.sendToServer(new CommandPacket.DeletionTask(new DeletionSpecific("journeyMap_chunk_"+chunk.x+"_"+chunk.z,level.dimension(), LongLists.singleton(chunk.toLong()))));
            }
            mc.setScreen(current);
        }, TextUtil.translate("journey.chunk_pregen.generator.header").withStyle(ChatFormatting.RED),
                TextUtil.translate("journey.chunk_pregen.chunk.body",chunk.x,chunk.z).withStyle(ChatFormatting.GRAY));
        mc.setScreen(screen);
    }

    /**
     * Builds the full chunk list of the region containing pos, then confirms and sends it as one
     * explicit deletion task.
     */
    private void deleteRegion(BlockPos pos){
        Level level = this.getClientLevel();
        if(level == null)return;
        ChunkPos chunk = new ChunkPos(pos);
        LongList output = new LongArrayList();
        // A region's first chunk is its index times 32. Block x = -1 lies in chunk -1 and region
        // -1, so xOff = -32 and the loop covers chunks -32 through -1.
        int xOff = chunk.getRegionX()<<5;
        int zOff = chunk.getRegionZ()<<5;
        // Adds all 32 x 32 = 1024 chunk positions of the region.
        for(int x = 0;x<32;x++){
            for(int z =0;z<32;z++){
                output.add(ChunkPos.asLong(x+xOff,z+zOff));
            }
        }
        Minecraft mc = Minecraft.getInstance();
        Screen current = mc.screen;
        ConfirmScreen screen = new ConfirmScreen((confirmed)->{
            if(confirmed){
                NetworkManager.INSTANCE.sendToServer(new CommandPacket.DeletionTask(new DeletionSpecific("journeyMap_region_"+chunk.getRegionX()+"_"+chunk.getRegionZ(),level.dimension(), output)));
            }
            mc.setScreen(current);
        }, TextUtil.translate("journey.chunk_pregen.generator.header").withStyle(ChatFormatting.RED),
                TextUtil.translate("journey.chunk_pregen.region.body",chunk.getRegionX(),chunk.getRegionZ()).withStyle(ChatFormatting.GRAY));
        mc.setScreen(screen);
    }

    /**
     * Fixes the first corner of an area deletion; the second comes from a click on the drawn
     * rectangle. Clearing the generation marker keeps only one selection live.
     */
    private void deleteArea(BlockPos pos){
        Level level = this.getClientLevel();
        if(level==null)return;
        this.deletionMarker.setFrom(level,pos);
        this.generationMarker.clear();
    }

    /**
     * Called from DimensionPos.setTo right before the marker clears itself. Dimension and the
     * sorted corners are copied into locals first, so the confirmation lambda still has them after
     * the clear.
     */
    private void processDeleter(DimensionPos deletionMarker){
        if(!deletionMarker.canExecute())return;
        ResourceKey<Level> dimension = deletionMarker.dimension;
        BlockPos from = deletionMarker.from();
        BlockPos to = deletionMarker.to();
        Minecraft mc = Minecraft.getInstance();
        Screen current = mc.screen;
        ConfirmScreen screen = new ConfirmScreen((confirmed)->{
            if(confirmed){
                ChunkPos pos = new ChunkPos(from);
                // Both block corners are turned into chunk coordinates, and the task name is built
                // from the minimum corner's chunk.
                IDeletionTask task = new DeletionSquareArea("journeyMap_delete_area_"+pos.x+"_"+pos.z,dimension,pos,new ChunkPos(to));
                NetworkManager.INSTANCE.sendToServer(new CommandPacket.DeletionTask(task));
            }
            mc.setScreen(current);
        }, TextUtil.translate("journey.chunk_pregen.generator.header").withStyle(ChatFormatting.RED),
                TextUtil.translate("journey.chunk_pregen.deleter.body",from.getX(),from.getZ(),to.getX(),to.getZ()).withStyle(ChatFormatting.GRAY));
        mc.setScreen(screen);
    }

    /**
     * Confirms, then sends a NORMAL_GEN square-area task covering the region that contains pos.
     */
    private void generateRegion(BlockPos pos){
        Level level = this.getClientLevel();
        if(level==null)return;
        ChunkPos chunk = new ChunkPos(pos);
        // Region 2 gives minX = 64 and maxX = 96. These chunk bounds go to SquareAreaTask
        // unchanged.
        int minX = chunk.getRegionX()<<5;
        int minZ = chunk.getRegionZ()<<5;
        int maxX = minX+32;
        int maxZ = minZ+32;
        Minecraft mc = Minecraft.getInstance();
        Screen current = mc.screen;
        ConfirmScreen screen = new ConfirmScreen((confirmed)->{
            if(confirmed){
                // The generation type is sent as its ordinal, not as the enum value.
                NetworkManager.INSTANCE.sendToServer(new CommandPacket.GenTask(new SquareAreaTask("journeyMap_region_"+chunk.getRegionX()+"_"+chunk.getRegionZ(), level.dimension(), GenerationType.NORMAL_GEN.ordinal(),new ChunkPos(minX,minZ),new ChunkPos(maxX,maxZ))));
            }
            mc.setScreen(current);
        }, TextUtil.translate("journey.chunk_pregen.generator.header").withStyle(ChatFormatting.RED),
                TextUtil.translate("journey.chunk_pregen.pregen_region.body",chunk.getRegionX(),chunk.getRegionZ()).withStyle(ChatFormatting.GRAY));
        mc.setScreen(screen);
    }

    /**
     * Mirrors deleteArea: fixes the first corner on the generation marker and clears the deletion
     * marker.
     */
    private void generateArea(BlockPos pos){
        Level level = this.getClientLevel();
        if(level==null)return;
        this.generationMarker.setFrom(level,pos);
        this.deletionMarker.clear();
    }

    /**
     * Same flow as processDeleter, but it sends a SquareAreaTask generation with NORMAL_GEN
     * between the two corner chunks.
     */
    private void processGenerator(DimensionPos generationMarker){
        if(!generationMarker.canExecute())return;
        ResourceKey<Level> dimension = generationMarker.dimension;
        BlockPos from = generationMarker.from();
        BlockPos to = generationMarker.to();
        Minecraft mc = Minecraft.getInstance();
        Screen current = mc.screen;
        ConfirmScreen screen = new ConfirmScreen((confirmed)->{
            if(confirmed){
                ChunkPos pos = new ChunkPos(from);
                ITask task = new SquareAreaTask("journeyMap_gen_area_"+pos.x+"_"+pos.z,dimension,GenerationType.NORMAL_GEN.ordinal(),pos,new ChunkPos(to));
                NetworkManager.INSTANCE.sendToServer(new CommandPacket.GenTask(task));
            }
            mc.setScreen(current);
        }, TextUtil.translate("journey.chunk_pregen.generator.header").withStyle(ChatFormatting.RED),
                TextUtil.translate("journey.chunk_pregen.generator.body",from.getX(),from.getZ(),to.getX(),to.getZ()).withStyle(ChatFormatting.GRAY));
        mc.setScreen(screen);
    }

    /**
     * Stopping or removing a task drops its buffered chunks. Regions that never got a
     * RegionFinished event would otherwise stay in progressCache.
     */
    @SubscribeEvent
    public void onTaskStopped(PregenTaskEvent.Stopped event){
        progressCache.remove(event.getTaskId());
    }

    @SubscribeEvent
    public void onTaskRemoved(PregenTaskEvent.Removed event){
        progressCache.remove(event.getTask().getTaskId());
    }

    /**
     * Clearing or stopping all tasks empties the whole cache.
     */
    @SubscribeEvent
    public void onTasksCleared(PregenTaskEvent.Cleared event){
        progressCache.clear();
    }

    @SubscribeEvent
    public void onTasksStopped(PregenTaskEvent.StoppedAll event){
        progressCache.clear();
    }

    // Copies a server chunk into a client-level chunk through the chunk packet format
    private LevelChunk toClientChunk(LevelChunk serverChunk, Level clientLevel){
        ChunkPos pos = serverChunk.getPos();
        // The new chunk belongs to the client level and is filled from packet data built from the
        // server chunk, including its heightmaps and its block entities at this chunk position.
        LevelChunk chunk = new LevelChunk(clientLevel,pos);
        ClientboundLevelChunkPacketData data = new ClientboundLevelChunkPacketData(serverChunk);
        chunk.replaceWithPacketData(data.getReadBuffer(),data.getHeightmaps(),data.getBlockEntitiesTagsConsumer(pos.x,pos.z));
        return chunk;
    }

    /**
     * Holds a two-corner rectangle selection for one dimension, drawn as a JourneyMap polygon
     * overlay labelled with id. Once both corners are set, it passes itself to result and resets.
     */
    private static class DimensionPos{
        String id;
        ResourceKey<Level> dimension;
        BlockPos from;
        BlockPos to;
        PolygonOverlay overlay;
        /**
         * One listener serves every overlay this marker creates and forwards mouse buttons to
         * onClick.
         */
        Listener listener = new Listener(this::onClick);
        Consumer<DimensionPos> result;
        public DimensionPos(String name,Consumer<DimensionPos> result){
            this.id = name;
            this.result=result;
        }

        /**
         * validateDimension resets both corners when the dimension differs. Because clear() nulls
         * dimension, a setFrom after a clear always starts a fresh selection.
         */
        public void setFrom(Level level, BlockPos pos){
            this.validateDimension(level);
            this.from = pos.immutable();
            this.updateMouse();
        }

        /**
         * The order matters: the overlay is redrawn with both corners, result reads the corners,
         * and clear then resets them, so result must copy whatever it needs before returning.
         */
        public void setTo(BlockPos pos){
            this.to= pos.immutable();
            this.updateMouse();
            this.result.accept(this);
            clear();
        }

        /**
         * The block under the mouse stands in for the corner that is not yet set.
         */
        public void updateMouse(){
            Screen screen = Minecraft.getInstance().screen;
            if(screen instanceof Fullscreen full){
                this.updateMap(full.getBlockAtMouse());
            }
        }

        /**
         * With no overlay, true is returned and nothing changes. Button 1 (right) cancels the
         * selection, and button 0 (left) takes the block under the mouse as the second corner;
         * both return false. Any other button returns true.
         */
        private boolean onClick(int mouseClick){
            if(overlay==null)return true;
            if(mouseClick==1){
                clear();
                return false;
            }
            if(mouseClick == 0) {
                Screen screen = Minecraft.getInstance().screen;
                if (screen instanceof Fullscreen full) {
                    this.setTo(full.getBlockAtMouse());
                }
                return false;
            }
            return true;
        }


        /**
         * The old overlay is always removed first, so a new one is built on every call. With
         * neither corner set nothing is shown, and with one corner set the mouse position is the
         * opposite corner.
         */
        private void updateMap(BlockPos pos){
            hide();
            if(from != null&&to!=null){
                overlay = createOverlay(from,to);
            }else if(from != null){
                overlay = createOverlay(from,pos);
            }else if(to != null){
                overlay = createOverlay(pos,to);
            }else return;
            this.show();
        }

        /**
         * Draws a blue 2-pixel outline at 0.7 opacity and a green fill at 0.2, shown only in the
         * fullscreen UI but on every map type.
         */
        private PolygonOverlay createOverlay(BlockPos from, BlockPos to){
            ShapeProperties shapeProps = new ShapeProperties()
                    .setStrokeWidth(2.0F)
                    .setStrokeColor(0x0000ff)
                    .setStrokeOpacity(0.7f)
                    .setFillColor(0x00ff00)
                    .setFillOpacity(0.2f);
            PolygonOverlay overlay = new PolygonOverlay("journeymap", this.dimension, shapeProps, this.create(from,to));
            overlay.setActiveUIs(new Context.UI[]{Context.UI.Fullscreen});
            overlay.setActiveMapTypes(Context.MapType.all());
            overlay.setOverlayListener(this.listener);
            overlay.setLabel(this.id);
            return overlay;
        }

        /**
         * Corners are sorted per axis, so any two opposite corners give the same rectangle. Every
         * vertex uses the fixed y of 70.
         */
        private MapPolygon create(BlockPos from, BlockPos to) {
            int minX = from.getX()<to.getX()?from.getX():to.getX();
            int minZ = from.getZ()<to.getZ()?from.getZ():to.getZ();
            int maxX = from.getX()>to.getX()?from.getX():to.getX();
            int maxZ = from.getZ()>to.getZ()?from.getZ():to.getZ();
            int y = 70;
            return new MapPolygon(new BlockPos[]{new BlockPos(minX,y,maxZ),new BlockPos(maxX,y,maxZ),new BlockPos(maxX,y,minZ),new BlockPos(minX,y,minZ)});
        }

        public boolean canExecute(){
            return this.from != null && this.to !=null;
        }


        /**
         * Call only when canExecute is true. With from (10, y, -5) and to (-3, y, 8), from()
         * returns (-3, 70, -5) and to() returns (10, 70, 8).
         */
        public BlockPos from(){
            return new BlockPos(from.getX()<to.getX()?from.getX():to.getX(),70,from.getZ()<to.getZ()?from.getZ():to.getZ());
        }

        public BlockPos to(){
            return new BlockPos(from.getX()>to.getX()?from.getX():to.getX(),70,from.getZ()>to.getZ()?from.getZ():to.getZ());
        }

        /**
         * Also drops the dimension, so the next setFrom takes its dimension from the given level.
         */
        public void clear(){
            this.dimension = null;
            this.from=null;
            this.to=null;
            hide();
        }

        /**
         * Switching dimension discards both corners and the overlay before the new dimension is
         * stored.
         */
        private void validateDimension(Level level){
            if(!Objects.equals(dimension, level.dimension())){
                dimension=level.dimension();
                from=null;
                to=null;
                hide();
            }
        }

        private void show(){
            if(overlay==null)return;
            ClientAPI.INSTANCE.show(overlay);
        }

        /**
         * Invalidates JourneyMap's cached polygon data, removes the overlay from the map and
         * forgets it, so show does nothing until a new overlay is built.
         */
        private void hide(){
            if(overlay==null)return;
            DataCache.INSTANCE.invalidatePolygon(overlay);
            ClientAPI.INSTANCE.remove(overlay);
            overlay = null;
        }

        /**
         * Only mouse clicks are forwarded; the other overlay callbacks are left empty.
         */
        private static class Listener implements IOverlayListener{
            IntPredicate callback;
            public Listener(IntPredicate callback){
                this.callback = callback;
            }

            @Override
            public void onActivate(UIState uiState) {

            }

            @Override
            public void onDeactivate(UIState uiState) {

            }

            @Override
            public boolean onMouseClick(UIState state, Point2D.Double mousePosition, BlockPos blockCoord, int mouseButton, boolean doubleClick) {
                return this.callback.test(mouseButton);
            }

            @Override
            public void onMouseMove(UIState state, Point2D.Double mousePosition, BlockPos blockCoord) {

            }

            @Override
            public void onMouseOut(UIState state, Point2D.Double mousePosition, BlockPos blockCoord) {

            }

            @Override
            public void onOverlayMenuPopup(UIState state, Point2D.Double mousePosition, BlockPos blockCoord, ModPopupMenu modPopupMenu) {

            }
        }
    }

}
