/*
 * Keeps a per-level structure cache up to date by adding every structure start found in chunks as
 * they are saved and as they are loaded on a server level, and answers lookups on that cache. The
 * handlers and the queries are synchronized on the manager, so event updates and reads through it
 * do not interleave. Adding goes through StructureWorld, which marks its saved data dirty so it is
 * written with the level.
 */
package velrifen.common.structures;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class StructureManager {
    public static final StructureManager INSTANCE = new StructureManager();

    public StructureManager() {}

    @SubscribeEvent
    public synchronized void onChunkSave(ChunkDataEvent.Save event)
    {
        // Only a server level has the saved-data storage the cache lives in; events from other
        // levels are ignored.
        if(event.getLevel() instanceof ServerLevel)
        {
            ServerLevel level = (ServerLevel)event.getLevel();
            StructureWorld structure = StructureWorld.getStructures(level);
            if(structure == null) return;
            for(StructureStart start : event.getChunk().getAllStarts().values())
            {
                // The start's structure is looked up in the level's structure registry, and its id
                // becomes the tracker key the start is filed under.
                structure.addStructure(level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(start.getStructure()),start);
            }
        }
    }

    @SubscribeEvent
    public synchronized void onChunkLoad(ChunkEvent.Load load)
    {
        ChunkAccess chunk = load.getChunk();
        // Only a full LevelChunk exposes its level; other ChunkAccess kinds, such as proto chunks,
        // are skipped here.
        if(!(chunk instanceof LevelChunk)) return;
        Level world = ((LevelChunk)chunk).getLevel();
        if(world instanceof ServerLevel server)
        {
            StructureWorld structure = StructureWorld.getStructures(server);
            if(structure == null) return;
            for(StructureStart start : chunk.getAllStarts().values())
            {
                structure.addStructure(server.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(start.getStructure()),start);
            }
        }
    }

    /**
     * Returns every cached reference across all structure types in a new list. The list is empty
     * when there is no running server or the dimension isn't loaded.
     */
    public synchronized List<StructureRef> getTrackers(ResourceKey<Level> type)
    {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if(server == null) return ObjectLists.emptyList();
        ServerLevel world = server.getLevel(type);
        if(world == null) return ObjectLists.emptyList();
        List<StructureRef> trackers = new ObjectArrayList<>();
        StructureWorld structure = StructureWorld.getStructures(world);
        if(structure != null){
            // A null name makes getStructures collect from every tracker.
            structure.getStructures(null,trackers);
        }
        return trackers;
    }

    /**
     * The level's structure cache if it holds starts of the given type, else null (also without a
     * server or level).
     */
    public synchronized StructureWorld getStructure(ResourceKey<Level> type, ResourceLocation name)
    {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel world = server == null ? null : server.getLevel(type);
        StructureWorld structure = world == null ? null : StructureWorld.getStructures(world);
        // Only the presence of a tracker for the name is checked; a tracker whose references were
        // all deleted still counts.
        return structure != null && structure.trackers.containsKey(name) ? structure : null;
    }


}
