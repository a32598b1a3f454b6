/*
 * Forwards NeoForge level load and unload, neighbor-notify block updates, and server and level
 * tick events to the matching ServerTracker handlers. It does this through methods marked
 * @SubscribeEvent.
 */
package velrifen.common.tracker;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class DefaultServerTracker extends ServerTracker {
    @SubscribeEvent
    public void onWorldLoadEvent(LevelEvent.Load event) {
        this.onWorldLoad(event);
    }

    @SubscribeEvent
    public void onWorldUnloadEvent(LevelEvent.Unload event) {
        this.onWorldUnload(event);
    }

    @SubscribeEvent
    public void onBlockUpdateEvent(BlockEvent.NeighborNotifyEvent event) {
        this.onBlockUpdate(event);
    }

    @SubscribeEvent
    public void onServerTickEventPre(ServerTickEvent.Pre event) {
        // Pre and Post both call onServerTick, so it runs twice per server tick, once for each
        // phase.
        this.onServerTick(event);
    }

    @SubscribeEvent
    public void onServerTickEventPost(ServerTickEvent.Post event) {
        this.onServerTick(event);
    }

    @SubscribeEvent
    public void onWorldTickEventPre(LevelTickEvent.Pre event) {
        // As with server ticks, onWorldTick gets both the Pre and the Post phase of each level
        // tick.
        this.onWorldTick(event);
    }

    @SubscribeEvent
    public void onWorldTickEventPost(LevelTickEvent.Post event) {
        this.onWorldTick(event);
    }
}
