/*
 * Holds every cached reference for one structure type in insertion order, deduplicated by start
 * chunk through StructureRef's equality. It saves them as a compound with the name and a list of
 * ten-int arrays. Its methods are synchronized on the tracker, but getReferences returns the live
 * set rather than a copy.
 */
package velrifen.common.structures;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureTracker {
    ResourceLocation name;
    Set<StructureRef> references = new ObjectLinkedOpenHashSet<>();

    public StructureTracker(CompoundTag nbt) {
        // NBT layout: "name" is the type id string, and "references" is a list of int arrays in
        // StructureRef.write format.
        this.name = ResourceLocation.parse(nbt.getString("name"));
        ListTag list = nbt.getList("references",Tag.TAG_INT_ARRAY);
        int m = list.size();
        for(int i = 0; i < m; i++)
        {
            // Each restored ref takes this tracker's name as its id.
            references.add(new StructureRef(name,list.getIntArray(i)));
        }
    }

    public StructureTracker(ResourceLocation name) {
        this.name = name;
    }

    public synchronized void addStructure(StructureStart start)
    {
        StructureRef ref = new StructureRef(name,start);
        // Invalid starts are dropped here. A start at an already tracked chunk is ignored by the
        // set.
        if(ref.isValid())
            references.add(ref);
    }

    /**
     * Removes the reference with the same start chunk and returns the stored one, or null if
     * there is none.
     */
    public synchronized StructureRef deleteStructure(StructureRef ref)
    {
        // Scans rather than removing directly, so the stored instance can be returned. Removing
        // inside the loop is safe from iteration problems only because the method returns right
        // after.
        for(StructureRef entry : references)
        {
            if(entry.equals(ref))
            {
                references.remove(entry);
                return entry;
            }
        }
        return null;
    }

    public ResourceLocation getName()
    {
        return name;
    }

    public synchronized Set<StructureRef> getReferences() {
        return references;
    }

    public synchronized CompoundTag write()
    {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("name",this.name.toString());
        ListTag list = new ListTag();
        for(StructureRef ref : references)
        {
            // List order follows the set's insertion order.
            list.add(new IntArrayTag(ref.write()));
        }
        nbt.put("references",list);
        return nbt;
    }
}
