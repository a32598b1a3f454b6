/*
 * Orders how much map data a player may receive, from NOTHING to EVERYTHING, and filters chunks by
 * that level. validate relies on declaration order, so the constants must stay ordered from most
 * to least restrictive.
 */
package velrifen.common.map.data;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public enum WatchingType {

	NOTHING, ONLY_SELF, ONLY_WATCHED, EVERYTHING;

	/**
	 * Picks the lower ordinal, for example a server EVERYTHING and a client ONLY_SELF give
	 * ONLY_SELF.
	 */
	public static WatchingType validate(WatchingType server, WatchingType client) {
		return server.ordinal() < client.ordinal() ? server : client;
	}

	public boolean canSend(ServerPlayer player, LongSet watched, MapChunk.TimedMapChunk chunk) {
		return switch (this) {
			case EVERYTHING -> true;
			case ONLY_WATCHED -> watched.contains(chunk.chunkPos());
			case ONLY_SELF -> player.chunkPosition().toLong() == chunk.chunkPos();
			default -> false;
		};
	}

	/**
	 * EVERYTHING returns the given list itself; every other level builds a new list, which is
	 * empty for NOTHING.
	 */
	public List<MapChunk.TimedMapChunk> canSend(ServerPlayer player, LongSet watched, List<MapChunk.TimedMapChunk> chunks) {
		if (this == EVERYTHING)
			return chunks;

		List<MapChunk.TimedMapChunk> list = new ObjectArrayList<>();
		int max = chunks.size();

		for (int i = 0; i < max; i++) {
			MapChunk.TimedMapChunk entry = chunks.get(i);
			if (canSend(player, watched, entry)) {
				list.add(entry);
			}
		}

		return list;
	}

}
