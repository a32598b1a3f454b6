/*
 * Keeps the shared id tables that MapRegion's local tables draw on, and persists them as one
 * compressed NBT file. Each of six SimpleObjRegistry tables maps values to int ids both ways; an
 * id lookup assigns the next free id to an unseen value and sets the dirty flag, and save writes
 * the file only while that flag is set. On load, entries whose key can no longer be resolved are
 * kept as raw tags so their ids stay reserved and are written back unchanged. Lookups by id fall
 * back to a fixed default for unknown ids in every table except entities.
 */
package velrifen.common.map.data;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;

public class MapRegistry {
    /**
     * Location of the compressed NBT file backing all six tables.
     */
    Path file;
    SimpleObjRegistry<ResourceLocation> biomes = new SimpleObjRegistry<>();
    SimpleObjRegistry<ResourceLocation> entities = new SimpleObjRegistry<>();
    SimpleObjRegistry<ResourceLocation> structures = new SimpleObjRegistry<>();
    SimpleObjRegistry<BlockEntityType<?>> blockEntities = new SimpleObjRegistry<>();
    SimpleObjRegistry<BlockState> states = new SimpleObjRegistry<>();
    SimpleObjRegistry<Block> blocks = new SimpleObjRegistry<>();
    /**
     * Set when any table hands out a new id, and cleared only by a successful save.
     */
    boolean dirty = false;

    public MapRegistry(Path file) {
        this.file = file;
        load();
    }

    /**
     * A missing file leaves every table empty. Each list holds compounds with a key tag and an int
     * value; keys the deserializer cannot resolve become dummies. Any read error is printed,
     * leaving tables filled up to the failing list.
     */
    protected void load() {
        if (Files.notExists(file))
            return;
        try (InputStream stream = Files.newInputStream(file)) {
            CompoundTag nbt = NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
            biomes.deserialize(nbt.getList("biomes", Tag.TAG_COMPOUND),
                    T -> ResourceLocation.tryParse(T.getAsString()));
            entities.deserialize(nbt.getList("entities", Tag.TAG_COMPOUND),
                    T -> ResourceLocation.tryParse(T.getAsString()));
            // Block states are stored as codec-encoded NBT rather than strings; a state that no
            // longer parses becomes a dummy.
            states.deserialize(nbt.getList("states", Tag.TAG_COMPOUND),
                    T -> BlockState.CODEC.parse(NbtOps.INSTANCE, T).result().orElse(null));
            structures.deserialize(nbt.getList("structures", Tag.TAG_COMPOUND),
                    T -> ResourceLocation.tryParse(T.getAsString()));
            blockEntities.deserialize(nbt.getList("blockEntities", Tag.TAG_COMPOUND),
                    T -> parse(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.tryParse(T.getAsString())));
            blocks.deserialize(nbt.getList("blocks", Tag.TAG_COMPOUND),
                    T -> parse(BuiltInRegistries.BLOCK, ResourceLocation.tryParse(T.getAsString())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for ids the built-in registry lacks, which turns the entry into a dummy.
     */
    private <T> T parse(Registry<T> registry, ResourceLocation id) {
        return registry.containsKey(id) ? registry.get(id) : null;
    }

    /**
     * Writes nothing unless a new id was assigned since the last save. On a write error dirty
     * stays set, so the next save tries again.
     */
    public void save() {
        if (!dirty)
            return;
        CompoundTag nbt = new CompoundTag();
        nbt.put("biomes", biomes.serialize(T -> StringTag.valueOf(T.toString())));
        nbt.put("entities", entities.serialize(T -> StringTag.valueOf(T.toString())));
        nbt.put("states", states.serialize(T -> BlockState.CODEC.encodeStart(NbtOps.INSTANCE, T)
                .result().orElse(NbtOps.INSTANCE.emptyMap())));
        nbt.put("structures", structures.serialize(T -> StringTag.valueOf(T.toString())));
        nbt.put("blockEntities", blockEntities.serialize(T -> StringTag.valueOf(BlockEntityType.getKey(T).toString())));
        nbt.put("blocks", blocks.serialize(T -> StringTag.valueOf(BuiltInRegistries.BLOCK.getKey(T).toString())));

        try (OutputStream stream = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(nbt, stream);
        } catch (Exception e) {
            return;
        }
        dirty = false;
    }

    private void markDirty() {
        dirty = true;
    }

    public EntityType<?> getEntity(int id) {
        // Unlike the other lookups there is no default here; the stored key goes straight to the
        // built-in entity registry.
        return BuiltInRegistries.ENTITY_TYPE.get(entities.value(id));
    }

    public int getEntityId(EntityType<?> types) {
        return entities.id(EntityType.getKey(types), this::markDirty);
    }

    public ResourceLocation getStructure(int id) {
        // Unknown ids fall back to a fixed value in this and the following lookups, here the
        // plains village structure.
        return structures.value(id, BuiltinStructures.VILLAGE_PLAINS.location());
    }

    public int getStructureId(ResourceLocation location) {
        return structures.id(location, this::markDirty);
    }

    public BlockState getBlockState(int id) {
        return states.value(id, Blocks.AIR.defaultBlockState());
    }

    public int getBlockStateId(BlockState state) {
        return states.id(state, this::markDirty);
    }

    public Block getBlock(int id) {
        return blocks.value(id, Blocks.AIR);
    }

    public int getBlockId(Block block) {
        return blocks.id(block, this::markDirty);
    }

    public BlockEntityType<?> getBlockEntity(int id) {
        return blockEntities.value(id, BlockEntityType.FURNACE);
    }

    public int getBlockEntityId(BlockEntityType<?> type) {
        return blockEntities.id(type, this::markDirty);
    }


    public ResourceLocation getBiome(int id) {
        return biomes.value(id, Biomes.PLAINS.location());
    }

    public int getBiomeId(ResourceLocation biomeId) {
        return biomes.id(biomeId, this::markDirty);
    }

    /**
     * Two-way map between values and int ids, plus the raw tags of entries that could not be
     * resolved on load; ids held by those dummies stay reserved so new values never reuse them.
     */
    private record SimpleObjRegistry<T>(Object2IntMap<T> valueToId, Int2ObjectMap<T> idToValue, List<Tag> dummies) {
        public SimpleObjRegistry() {
            this(new Object2IntLinkedOpenHashMap<>(), new Int2ObjectLinkedOpenHashMap<>(), new ObjectArrayList<>());
        }

        private int collect(T key, Runnable callback) {
            // New ids start at the current entry count, taken before the insert, and skip ids
            // already held by loaded or unresolved entries.
            int size = valueToId.size();
            // Example: ids 0, 1 and 3 loaded plus a dummy holding 4 gives size 3; 3 is taken and 4
            // is reserved, so the new value gets 5.
            while (idToValue.containsKey(size) || usedByDummy(size))
                size++;
            // Only the id-to-value side is filled here; computeIfAbsent in id() stores the
            // returned id on the value side.
            idToValue.put(size, key);
            callback.run();
            return size;
        }

        /**
         * Linear scan over the dummies, so each new id costs one pass over them.
         */
        private boolean usedByDummy(int id) {
            for (Tag dummy : dummies)
                if (((CompoundTag) dummy).getInt("value") == id)
                    return true;
            return false;
        }

        public int id(T key, Runnable dirty) {
            // The dirty callback runs only when key is unseen, because collect is reached only
            // through computeIfAbsent.
            return valueToId.computeIfAbsent(key, (Object2IntFunction<T>) k -> collect(key, dirty));
        }

        public T value(int id) {
            return idToValue.get(id);
        }


        public T value(int id, T defaultValue) {
            // Returns defaultValue when no value holds the id, including ids held only by dummies.
            return idToValue.getOrDefault(id, defaultValue);
        }

        /**
         * Entries come out in the linked map's insertion order, followed by the dummies unchanged,
         * so their ids survive a save and reload.
         */
        public ListTag serialize(Function<T, Tag> serializer) {
            ListTag list = new ListTag();
            final Iterator<Object2IntMap.Entry<T>> iterator = Object2IntMaps.fastIterable(valueToId).iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                CompoundTag result = new CompoundTag();
                result.put("key", serializer.apply(entry.getKey()));
                result.putInt("value", entry.getIntValue());
                list.add(result);
            }
            for (Tag dummy : dummies)
                list.add(dummy);
            return list;
        }

        public void deserialize(ListTag list, Function<Tag, T> deserializer) {
            // Only the two maps are cleared here; dummies already held remain and new ones are
            // appended.
            valueToId.clear();
            idToValue.clear();

            for (int i = 0, m = list.size(); i < m; i++) {
                CompoundTag tag = list.getCompound(i);
                T key = deserializer.apply(tag.get("key"));
                if (key == null)
                    dummies.add(tag);
                else {
                    // A later entry with the same key or value overwrites the earlier one in the
                    // matching map.
                    int value = tag.getInt("value");
                    valueToId.put(key, value);
                    idToValue.put(value, key);
                }
            }
        }
    }
}
