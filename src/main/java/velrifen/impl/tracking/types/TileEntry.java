/*
 * Counts tile entities grouped by exact class, for one chunk or for every chunk tracked for a
 * server world, and removes all tiles of one class. Each entry stores the class's registry name,
 * the numeric Forge id of the block found under the first such tile, and whether any counted
 * instance was ITickable. Entries are sent with write and rebuilt by the PacketBuffer constructor.
 */
package velrifen.impl.tracking.types;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ITickable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

import velrifen.base.api.TextUtil;
import velrifen.impl.tracking.ChunkEntry;
import velrifen.impl.tracking.ServerTracker;
import velrifen.impl.tracking.WorldTracker;

public class TileEntry extends BaseWorldEntry {

    /**
     * Registry name of the tile class; it takes the place of the superclass id, which is passed as
     * -1.
     */
    ResourceLocation id;
    int blockId;
    boolean isTicking;

    public TileEntry(Class<? extends TileEntity> type, int count, Block block, boolean isTicking) {
        this(ChunkEntry.REGISTRY.func_177774_c(type), count, getId(ForgeRegistries.BLOCKS, block), isTicking);
    }

    public TileEntry(ResourceLocation id, int count, int blockId, boolean isTicking) {
        super(-1, count);
        this.id = id;
        this.blockId = blockId;
        this.isTicking = isTicking;
    }

    public TileEntry(PacketBuffer buffer) {
        super(buffer);
        this.id = buffer.func_192575_l();
        this.blockId = buffer.func_150792_a();
        this.isTicking = buffer.readBoolean();
    }

    public boolean isTicking() {
        return isTicking;
    }

    public Block getType() {
        return ((ForgeRegistry<Block>) ForgeRegistries.BLOCKS).getValue(blockId);
    }

    @Override
    protected ResourceLocation getKey(int id) {
        // The parameter is ignored; the key is always the stored tile class name.
        return this.id;
    }

    @Override
    public ITextComponent getName() {
        return TextUtil.translate(getType().func_149732_F());
    }

    @Override
    public void write(PacketBuffer buffer) {
        // Superclass data goes first, then the three fields in the order the PacketBuffer
        // constructor reads them; changing one side alone breaks decoding.
        super.write(buffer);
        buffer.func_192572_a(this.id);
        buffer.func_150787_b(this.blockId);
        buffer.writeBoolean(this.isTicking);
    }

    @Override
    public boolean canDelete(boolean chunk) {
        return true;
    }

    @Override
    public int deleteWorld(WorldTracker tracker, EntityPlayer player) {
        // A name no longer in ChunkEntry.REGISTRY deletes nothing and returns 0.
        Class<? extends TileEntity> type = ChunkEntry.REGISTRY.func_82594_a(id);
        if(type == null) return 0;
        // Matches are collected first and removed only after the loop over field_147482_g ends, so
        // that list is not changed while being walked; count only sizes the buffer.
        List<TileEntity> entities = new ObjectArrayList<>(count);
        for (TileEntity tile : tracker.world.field_147482_g) {
            // Exact class comparison, so subclasses of the type are left alone.
            if (tile.getClass() != type) continue;
            entities.add(tile);
        }
        entities.forEach(tile -> tracker.world.func_175698_g(tile.func_174877_v()));
        return entities.size();
    }

    @Override
    public int deleteChunk(WorldTracker tracker, long position) {
        Chunk chunk = tracker.getChunk(position);
        if(chunk == null) return 0;
        Class<? extends TileEntity> type = ChunkEntry.REGISTRY.func_82594_a(id);
        if(type == null) return 0;
        // The chunk's tile map values are copied first so removals do not touch the collection
        // being filtered.
        List<TileEntity> entities = new ArrayList<>(chunk.func_177434_r().values());
        entities.removeIf(tile -> tile.getClass() != type);
        entities.forEach(tile -> tracker.world.func_175698_g(tile.func_174877_v()));
        return entities.size();
    }

    public static List<IWorldEntry> getLevel(WorldServer level)
    {
        // Keeps one block per tile class, the block under the first tile of that class found;
        // putIfAbsent stops later tiles overwriting it.
        Map<Class<? extends TileEntity>, Block> typeMap = new Object2ObjectLinkedOpenHashMap<>();
        Set<Class<? extends TileEntity>> ticking = new ObjectOpenHashSet<>();
        Counter<Class<? extends TileEntity>> counter = new Counter<>();
        getBlockEntities(level, (chunk, entity) -> {
            typeMap.putIfAbsent(entity.getClass(), chunk.func_177435_g(entity.func_174877_v()).func_177230_c());
            counter.add(entity.getClass());
            // A class counts as ticking if any one counted instance is ITickable.
            if (entity instanceof ITickable) ticking.add(entity.getClass());
        });
        // Two tiles of class A and one of class B yield two entries, A with count 2 and B with
        // count 1, each with its recorded block and ticking flag.
        return counter.map((type, count) -> new TileEntry(type, count, typeMap.get(type), ticking.contains(type)));
    }

    public static List<IWorldEntry> getChunk(Chunk chunk)
    {
        Map<Class<? extends TileEntity>, Block> typeMap = new Object2ObjectLinkedOpenHashMap<>();
        Set<Class<? extends TileEntity>> ticking = new ObjectOpenHashSet<>();
        Counter<Class<? extends TileEntity>> counter = new Counter<>();
        for (TileEntity entity : chunk.func_177434_r().values()) {
            typeMap.putIfAbsent(entity.getClass(), chunk.func_177435_g(entity.func_174877_v()).func_177230_c());
            counter.add(entity.getClass());
            if (entity instanceof ITickable) ticking.add(entity.getClass());
        }
        return counter.map((type, count) -> new TileEntry(type, count, typeMap.get(type), ticking.contains(type)));
    }

    public static void getBlockEntities(WorldServer level, BiConsumer<Chunk, TileEntity> result)
    {
        // Walks only the chunks ServerTracker holds for the level's dimension, so chunks it does
        // not track are not counted.
        for (Chunk chunk : ServerTracker.INSTANCE.getWorld(level.field_73011_w.getDimension()).getChunks())
            chunk.func_177434_r().values().forEach(entity -> result.accept(chunk, entity));
    }
}
