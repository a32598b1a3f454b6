/*
 * Saved data kept in a level's data storage that maps each structure type id to its tracker.
 * getStructures loads it, or creates an empty one on first use. load and save convert between it
 * and a "data" list of tracker compounds. Adding, and deleting a stored ref, mark it dirty so the
 * level writes it out. Queries copy references into a caller's collection, for one type or for
 * all.
 */
package velrifen.common.structures;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Collection;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;

public class StructureWorld extends SavedData {
    /**
     * New instances come from the no-arg constructor and stored ones from loadData; the
     * DataFixTypes entry is what the storage uses when fixing older saved data.
     */
    private static final SavedData.Factory<StructureWorld> FACTORY = new SavedData.Factory<>(StructureWorld::new, StructureWorld::loadData, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);
    static final String DATA = "pregen_structure_cache";
    Map<ResourceLocation, StructureTracker> trackers = new Object2ObjectLinkedOpenHashMap<>();

    public static StructureWorld getStructures(ServerLevel world)
    {
        // Returns the instance held by the level's storage under DATA, loading or creating it on
        // the first call.
        return world.getDataStorage().computeIfAbsent(FACTORY,DATA);
    }

    public static StructureWorld loadData(CompoundTag nbt, HolderLookup.Provider prov)
    {
        StructureWorld world = new StructureWorld();
        world.load(nbt,prov);
        return world;
    }

    public void load(CompoundTag nbt, HolderLookup.Provider prov)
    {
        // Each compound becomes one tracker keyed by its name; if two share a name, the later one
        // replaces the earlier.
        ListTag list = nbt.getList("data",CompoundTag.TAG_COMPOUND);
        int m = list.size();
        for(int i = 0; i < m; i++)
        {
            StructureTracker tracker = new StructureTracker(list.getCompound(i));
            trackers.put(tracker.getName(),tracker);
        }
    }


    public CompoundTag save(CompoundTag compound, HolderLookup.Provider prov) {
        ListTag list = new ListTag();
        for(StructureTracker tracker : trackers.values())
        {
            list.add(tracker.write());
        }
        compound.put("data",list);
        return compound;
    }

    public void addStructure(ResourceLocation name, StructureStart start)
    {
        // Null and the invalid-start marker are skipped, leaving the data unmarked.
        if(start != StructureStart.INVALID_START && start != null) {
            StructureTracker tracker = trackers.get(name);
            // Trackers are created lazily on the first start of a type, even if that start then
            // fails the pieces check.
            if (tracker == null) {
                tracker = new StructureTracker(name);
                trackers.put(name, tracker);
            }
            tracker.addStructure(start);
            // Marked dirty after any attempted add, even when the tracker ignored an invalid or
            // duplicate start.
            setDirty();
        }
    }

    /**
     * Removes the reference of the ref's type with the ref's start chunk and marks the data dirty.
     * Returns the stored reference, whose bounds are this cache's own, or null if there was none.
     */
    public StructureRef deleteStructure(StructureRef ref)
    {
        StructureTracker tracker = trackers.get(ref.getId());
        StructureRef removed = tracker == null ? null : tracker.deleteStructure(ref);
        if(removed != null)
            setDirty();
        return removed;
    }

    public void getStructures(ResourceLocation name, Collection<StructureRef> refs)
    {
        // Null means every type, collected in the map's insertion order.
        if(name == null)
        {
            for(StructureTracker tracker : trackers.values())
            {
                refs.addAll(tracker.getReferences());
            }
            return;
        }
        StructureTracker tracker = trackers.get(name);
        if(tracker != null)
            refs.addAll(tracker.getReferences());
    }
}
