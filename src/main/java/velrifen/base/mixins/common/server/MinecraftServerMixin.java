/*
 * Opens four private MinecraftServer members: the storage access for the current save, the
 * nanosecond next-tick time, the cached server status, and the method that resets that status
 * cache. Callers can use these to overwrite the tick schedule and status directly.
 */
package velrifen.base.mixins.common.server;

import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin( value = MinecraftServer.class, remap = false )
public interface MinecraftServerMixin
{
	@Accessor( "storageSource" )
	LevelStorageSource.LevelStorageAccess getCurrentSave();
	
	@Accessor( "nextTickTimeNanos" )
	void setServerTime( long nanoTime );
	
	@Accessor( "status" )
	void setPregenStatus( ServerStatus status );
	
	@Invoker( "resetStatusCache" )
	void rebuildPregenStatus( ServerStatus status );
}
