/*
 * Reports and removes non-player entities grouped by entity type, keeping the type as its numeric
 * registry id in the inherited id field. The static getLevel and getChunk scans add each entity's
 * type to the base Counter and turn each tally into one entry. deleteWorld and deleteChunk resolve
 * the id back to a type, discard every matching entity in the whole level or in one chunk column,
 * and return how many went.
 */
package velrifen.common.tracker.types;

import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import velrifen.common.tracker.WorldTracker;

public class EntityEntry extends BaseWorldEntry {

    public EntityEntry(int id, int count) {
        super(id, count);
    }

    public EntityEntry(FriendlyByteBuf buf) {
        super(buf);
    }

    /**
     * Resolves the stored numeric id back through the entity type registry; getName relies on this
     * for the display text.
     */
    public EntityType<?> getEntity() {
        return BuiltInRegistries.ENTITY_TYPE.byId(this.id);
    }

    @Override
    protected ResourceLocation getKey(int id, RegistryAccess registry) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(BuiltInRegistries.ENTITY_TYPE.byId(id));
    }

    @Override
    public Component getName(RegistryAccess registry) {
        return this.getEntity().getDescription();
    }

    @Override
    public boolean canDelete(boolean chunk) {
        return true;
    }

    @Override
    public int deleteWorld(WorldTracker tracker, Player player) {
        var entityType = BuiltInRegistries.ENTITY_TYPE.byId(this.id);
        if (entityType == null)
            return 0;
        // A single-element array lets the lambda bump the tally, since a lambda can only capture
        // effectively final locals.
        var count = new int[1];
        tracker.getWorld().getEntities().get(entityType, AbortableIterationConsumer.forConsumer(T -> {
            T.discard();
            count[0]++;
        }));
        return count[0];
    }

    @Override
    public int deleteChunk(WorldTracker tracker, long position) {
        var entityType = BuiltInRegistries.ENTITY_TYPE.byId(this.id);
        if (entityType == null)
            return 0;
        var level = tracker.getWorld();
        // The long packs chunk x in its low 32 bits and z in its high 32 bits, the layout
        // ChunkPos.asLong produces.
        var pos = new ChunkPos(position);
        // The box spans the chunk's full 16 by 16 footprint from minimum to maximum build height,
        // and encapsulatingFullBlocks includes the far corner block: for chunk (2, -1), x runs 32
        // to 48 and z runs -16 to 0.
        var entitiesAABB = AABB.encapsulatingFullBlocks(pos.getBlockAt(0, level.getMinBuildHeight(), 0), pos.getBlockAt(15, level.getMaxBuildHeight(), 15));
        var count = new int[1];
        level.getEntities().get(entityType, entitiesAABB, AbortableIterationConsumer.forConsumer(T -> {
            T.discard();
            count[0]++;
        }));
        return count[0];
    }

    public static List<IWorldEntry> getLevel(ServerLevel level) {
        var counter = new BaseWorldEntry.Counter<EntityType<?>>();
        level.getEntities().getAll().forEach(T -> {
            // Players are skipped so they never appear in the list; for example, three zombies, a
            // cow and a player give a zombie tally of 3 and a cow tally of 1.
            if (T instanceof Player)
                return;
            counter.add(T.getType());
        });
        // Each tallied type becomes one entry keyed by the type's registry id.
        return counter.map((T, C) -> new EntityEntry(BuiltInRegistries.ENTITY_TYPE.getId(T), C));
    }

    public static List<IWorldEntry> getChunk(LevelChunk chunk) {
        var level = chunk.getLevel();
        // Only a server level offers the entity lookup used here, so any other level yields an
        // empty list.
        if (level instanceof ServerLevel) {
            var counter = new BaseWorldEntry.Counter<EntityType<?>>();
            ((ServerLevel)level).getEntities().get(AABB.encapsulatingFullBlocks(chunk.getPos().getBlockAt(0, level.getMinBuildHeight(), 0), chunk.getPos().getBlockAt(15, level.getMaxBuildHeight(), 15)), T -> {
                if (T instanceof Player)
                    return;
                counter.add(T.getType());
            });
            return counter.map((T, C) -> new EntityEntry(BuiltInRegistries.ENTITY_TYPE.getId(T), C));
        }
        return ObjectLists.emptyList();
    }
}
