/*
 * Gathers server-wide performance figures and keeps one WorldTracker for each loaded server
 * dimension, keyed by dimension. Level load and unload events add and remove trackers. Tick events
 * start and stop the server timer and the per-dimension trackers, but only while active is set,
 * and init turns active on after registering this object on the NeoForge event bus.
 * getProfilerData packs the averages, memory figures and one chosen dimension's tracking data into
 * a byte array.
 */
package velrifen.common.tracker;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.common.utils.misc.AverageCounter;
import velrifen.common.utils.misc.TimeTracker;

public class ServerTracker
{
    //[+]================================================================================[+]
    //[|]                                      PROPERTIES                                [|]
    //[+]================================================================================[+]
    public static ServerTracker INSTANCE = new DefaultServerTracker();
    
    TimeTracker timer = new TimeTracker(40);
    AverageCounter packets = new AverageCounter(40);
    
    /**
     * This is a linked map, so getProfilerData writes dimensions in the order their levels were
     * loaded.
     */
    Object2ObjectMap<ResourceKey<Level>, WorldTracker> trackers = new Object2ObjectLinkedOpenHashMap<>();
    
    boolean active = false;
    
    //[+]================================================================================[+]
    //[|]                                       FORGE INIT                               [|]
    //[+]================================================================================[+]
    public void init()
    {
        NeoForge.EVENT_BUS.register(this);
        this.toggle(true);
    }

    /**
     * Changes active only when newValue differs from the current state, and reports whether it
     * changed. With active false, toggle(true) finds disabled() true, sets active and returns
     * true; a second toggle(true) finds disabled() false and returns false without a change.
     */
    public boolean toggle(boolean newValue)
    {
        if (disabled() == newValue)
        {
            active = newValue;
            return true;
        }
        return false;
    }
        
    public byte[] getProfilerData(ResourceKey<Level> type, Player player)
    {
        if (disabled())
        {
            // Returns an empty array to mean no data while tracking is off.
            return new byte[0];
        }
        
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        
        // Any reader must follow this layout: average tick time, three memory longs, two packet
        // figures, a count, then each dimension's name and lag, then a flag followed by the
        // requested dimension's tracking data.
        buf.writeVarLong(timer.getAverage());
        
        Runtime rt = Runtime.getRuntime();

        buf.writeLong(rt.totalMemory());
        buf.writeLong(rt.maxMemory());
        buf.writeLong(rt.freeMemory());
        buf.writeVarInt(packets.getAverage());
        buf.writeVarInt(packets.getLast());
        buf.writeVarInt(trackers.size());
        
        for (var entry : trackers.object2ObjectEntrySet())
        {
            buf.writeResourceLocation(entry.getKey().location());
            buf.writeVarLong(entry.getValue().getAverageLag());
        }
        
        var tr = trackers.get(type);
        buf.writeBoolean(tr != null);
        
        if (tr != null)
        {
            tr.writeTrackingData(buf);
        }
        
        // The reader index is still zero, so this copies every byte that was written.
        byte[] data = new byte[buf.writerIndex()];
        buf.readBytes(data);
        
        return data;
    }

    //[+]================================================================================[+]
    //[|]                                      FORGE EVENTS                              [|]
    //[+]================================================================================[+]
    public void onBlockUpdate(BlockEvent.NeighborNotifyEvent event)
    {
        LevelAccessor world = event.getLevel();
        
        // Only a Level carries the dimension key that is used to find a tracker.
        if (!(world instanceof Level)) return;

        WorldTracker tracker = trackers.get(((Level)world).dimension());

        if (tracker != null)
        {
            tracker.onBlockUpdate();
        }
    }
    
    public void onServerTick(ServerTickEvent event)
    {
        if (disabled()) return;

        // Pre starts the timer and samples the server's pending task count, and the matching Post
        // finishes that same timing, so each tick's two halves must arrive in order.
        if (event instanceof ServerTickEvent.Pre)
        {
            timer.start();
            packets.addMore(ServerLifecycleHooks.getCurrentServer().getPendingTasksCount());
            packets.onFinished();
        }
        else
        {
            timer.finish();
        }
    }
    
    public void onWorldTick(LevelTickEvent event)
    {
        if (event.getLevel().isClientSide() || disabled())
        {
            return;
        }
        WorldTracker tracker = trackers.get(event.getLevel().dimension());

        if (tracker != null)
        {
            // Pre starts this dimension's tracker and Post stops it, which brackets the
            // dimension's tick work.
            if (event instanceof LevelTickEvent.Pre)
            {
                tracker.start();
            }
            else
            {
                tracker.stop();
            }
        }
    }

    public void onWorldLoad(LevelEvent.Load event)
    {
        LevelAccessor world = event.getLevel();
        
        if (world instanceof ServerLevel server)
        {
            // Only server-side levels get a tracker, and any earlier tracker for the same
            // dimension is replaced.
            trackers.put(server.dimension(), new WorldTracker(server));
        }
    }

    public void onWorldUnload(LevelEvent.Unload event)
    {
        if (event.getLevel().isClientSide()) return;
        
        trackers.remove(((Level)event.getLevel()).dimension());
    }

    //[+]================================================================================[+]
    //[|]                                     FORGE END                                  [|]
    //[+]================================================================================[+]
    
    //[+]================================================================================[+]
    //[|]                                     INTERFACE                                  [|]
    //[+]================================================================================[+]
    protected boolean disabled()
    {
        // toggle and every tick check go through this method rather than reading active directly,
        // so a subclass can override it.
        return !active;
    }
    
    public Set<ResourceLocation> getAllDimensions()
    {
        // Lists every dimension key the server knows, whether loaded or not, unlike
        // getLoadedDimensions, which lists only dimensions that currently have a tracker.
        Set<ResourceLocation> locations = new ObjectOpenHashSet<>();
        
        for (ResourceKey<Level> type : ServerLifecycleHooks.getCurrentServer().levelKeys())
        {
            locations.add(type.location());
        }
        return locations;
    }
    
    public Set<ResourceLocation> getLoadedDimensions()
    {
        Set<ResourceLocation> locations = new ObjectOpenHashSet<>();
        
        for (ResourceKey<Level> type : trackers.keySet())
        {
            locations.add(type.location());
        }
        return locations;
    }
    
    public WorldTracker getWorldTracker(ResourceKey<Level> dimension)
    {
        return trackers.get(dimension);
    }
    
    public static LongSet getWatchedChunks(ServerPlayer player, boolean simulation)
    {
        LongSet position = new LongOpenHashSet();
        
        // Each chunk in the player's tracking view is stored in its packed long form.
        player.getChunkTrackingView().forEach(chunk -> position.add(chunk.toLong()));
        
        return position;
    }
    //[+]================================================================================[+]
    //[|]                                      INTERFACE END                             [|]
    //[+]================================================================================[+]
}
