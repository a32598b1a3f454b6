/*
 * Reaches into the server chunk cache: it runs pending distance-manager updates, looks up a
 * visible chunk holder, and reads the distance manager.
 */
package velrifen.base.mixins.common.storage;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin( value = ServerChunkCache.class, remap = false )
public interface ServerChunkProviderMixin
{
	@Invoker( "runDistanceManagerUpdates" )
	boolean syncChunkUpdates();
	
	/**
	 * Takes the chunk position as a packed long key, not a ChunkPos.
	 */
	@Invoker( "getVisibleChunkIfPresent" )
	ChunkHolder getChunkIfPresent( long chunkKey );
	
	@Accessor( "distanceManager" )
	DistanceManager getTicketManager();
}
