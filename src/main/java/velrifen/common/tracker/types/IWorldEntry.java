/*
 * Common contract for one tracked category of world content, with each entry carrying a display
 * name, registry key, count, network encoding and deletion hooks. Static dispatchers map integer
 * ids 0 to 3 to the block entity, entity, biome and block implementations. A reader picks the
 * decoder or scanner by the same id that chose the category. count totals a list's entries for
 * display.
 */
package velrifen.common.tracker.types;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;

import velrifen.common.tracker.WorldTracker;

public interface IWorldEntry {

    Component getName(RegistryAccess registryAccess);

    ResourceLocation getKey(RegistryAccess registryAccess);

    int getCount();

    void write(FriendlyByteBuf buffer);

    boolean canDelete(boolean chunk);

    int deleteWorld(WorldTracker tracker, Player player);

    int deleteChunk(WorldTracker tracker, long position);

    /**
     * Sums getCount over the list with an indexed loop; an empty list gives 0, and counts of 3 and
     * 5 give 8.
     */
    static int count(List<IWorldEntry> list) {
        int result = 0;
        int size = list.size();
        for (int i = 0; i < size; i++)
            result += list.get(i).getCount();
        return result;
    }

    /**
     * Returns a constructor reference rather than an entry, so the caller applies it to a buffer
     * to decode one; ids outside 0 to 3 throw.
     */
    static Function<RegistryFriendlyByteBuf, IWorldEntry> byId(int id) {
        return switch (id) {
            case 0 -> TileEntry::new;
            case 1 -> EntityEntry::new;
            case 2 -> BiomeEntry::new;
            case 3 -> BlockEntry::new;
            default -> throw new IllegalStateException("Unknown Type!");
        };
    }

    /**
     * Scans one chunk for the category chosen by id, using the same id-to-type mapping as byId.
     */
    static List<IWorldEntry> byChunk(int id, LevelChunk chunk) {
        return switch (id) {
            case 0 -> TileEntry.getChunk(chunk);
            case 1 -> EntityEntry.getChunk(chunk);
            case 2 -> BiomeEntry.getChunk(chunk);
            case 3 -> BlockEntry.getChunk(chunk);
            default -> throw new IllegalStateException("Unsupported Type");
        };
    }

    /**
     * Only ids 0, 1 and 3 have a level-wide scan here; any other id, including 2, throws.
     */
    static List<IWorldEntry> byLevel(int id, ServerLevel level) {
        return switch (id) {
            case 0 -> TileEntry.getLevel(level);
            case 1 -> EntityEntry.getLevel(level);
            case 3 -> BlockEntry.getLevel(level);
            default -> throw new IllegalStateException("Unsupported Type");
        };
    }
}
