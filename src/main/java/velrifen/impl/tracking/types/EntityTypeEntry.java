/*
 * Counts non-player entities by registered entity type, across a whole server world or inside one
 * chunk, and removes entities of one type. Each entry keeps the type's numeric id in the Forge
 * entity registry plus a count, and that id is looked up again whenever a name, key or class is
 * needed. The static getLevel and getChunk scans build entries through a Counter, while
 * deleteWorld and deleteChunk act on the live world held by a WorldTracker.
 */
package velrifen.impl.tracking.types;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.common.registry.EntityEntry;
import net.minecraftforge.fml.common.registry.EntityRegistry;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

import velrifen.base.api.TextUtil;
import velrifen.impl.misc.FilePos;
import velrifen.impl.tracking.WorldTracker;

public class EntityTypeEntry extends BaseWorldEntry {

    public EntityTypeEntry(int id, int count)
    {
        super(id, count);
    }

    /**
     * Rebuilds an entry from a packet; all reading is done by the superclass.
     */
    public EntityTypeEntry(PacketBuffer buf) {
        super(buf);
    }

    public EntityEntry getEntity()
    {
        return ((ForgeRegistry<EntityEntry>) ForgeRegistries.ENTITIES).getValue(id);
    }

    @Override
    protected ResourceLocation getKey(int id) {
        return ((ForgeRegistry<EntityEntry>) ForgeRegistries.ENTITIES).getValue(id).getRegistryName();
    }

    @Override
    public ITextComponent getName() {
        // Builds the translation key from the registry entry's name, so a name "Zombie" gives
        // "entity.Zombie.name".
        return TextUtil.translate("entity." + getEntity().getName() + ".name");
    }

    @Override
    public boolean canDelete(boolean chunk) {
        return true;
    }

    @Override
    public int deleteWorld(WorldTracker tracker, EntityPlayer player) {
        EntityEntry type = ((ForgeRegistry<EntityEntry>) ForgeRegistries.ENTITIES).getValue(id);
        // An id no longer in the registry deletes nothing and reports 0.
        if(type == null) return 0;
        // The predicate calls func_70106_y on each entity the query passes it for the type's class
        // and returns true so it stays in the returned list, whose size is the reported count.
        return tracker.world.func_175644_a(type.getEntityClass(), entity -> {
            entity.func_70106_y();
            return true;
        }).size();
    }

    @Override
    public int deleteChunk(WorldTracker tracker, long position) {
        EntityEntry type = ((ForgeRegistry<EntityEntry>) ForgeRegistries.ENTITIES).getValue(id);
        if(type == null) return 0;
        WorldServer level = tracker.world;
        // The packed long position is split by FilePos into chunk x and z.
        ChunkPos pos = new ChunkPos(FilePos.getX(position), FilePos.getZ(position));
        // The box runs from the chunk's offset (0,0,0) to offset (16,256,16), the same box
        // getChunk scans, so deletion covers the region that was counted.
        AxisAlignedBB box = new AxisAlignedBB(pos.func_180331_a(0, 0, 0), pos.func_180331_a(16, 256, 16));
        return level.func_175647_a(type.getEntityClass(), box, entity -> {
            entity.func_70106_y();
            return true;
        }).size();
    }

    public static List<IWorldEntry> getLevel(WorldServer level)
    {
        Counter<EntityEntry> counter = new Counter<>();
        // Players are excluded here as in getChunk, so they never appear in the counts.
        level.field_72996_f.forEach(entity -> {
            if (entity instanceof EntityPlayer)
                return;
            counter.add(EntityRegistry.getEntry(entity.getClass()));
        });
        // Each counted EntityEntry becomes an entry carrying its numeric registry id and its
        // count.
        return counter.map((entry, count) -> new EntityTypeEntry(((ForgeRegistry<EntityEntry>) ForgeRegistries.ENTITIES).getID(entry), count));
    }

    public static List<IWorldEntry> getChunk(Chunk chunk)
    {
        Counter<EntityEntry> counter = new Counter<>();
        AxisAlignedBB box = new AxisAlignedBB(chunk.func_76632_l().func_180331_a(0, 0, 0), chunk.func_76632_l().func_180331_a(16, 256, 16));
        //Entities are counted inside the predicate; the list discards them, and players are skipped.
        chunk.func_177430_a(Entity.class, box, new EmptyList<>(), entity -> {
            if(entity instanceof EntityPlayer) return false;
            counter.add(EntityRegistry.getEntry(entity.getClass()));
            return true;
        });
        return counter.map((entry, count) -> new EntityTypeEntry(((ForgeRegistry<EntityEntry>) ForgeRegistries.ENTITIES).getID(entry), count));
    }

    /**
     * Output list for the chunk query: AbstractList.add(e) forwards to add(size(), e) and returns
     * true, but nothing is stored, so size stays 0 and get returns null.
     */
    private static class EmptyList<T> extends AbstractList<T>
    {
        @Override
        public int size() {
            return 0;
        }

        @Override
        public void add(int index, T element) {
            //No implementation needed, this list is designed to ignore additions
        }

        @Override
        public boolean addAll(Collection<? extends T> c) {
            return false;
        }

        @Override
        public T get(int index) {
            return null;
        }
    }
}
