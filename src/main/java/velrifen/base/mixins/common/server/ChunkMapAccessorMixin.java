/*
 * Gives read access to ChunkMap's private world-generation mailbox, the processor handle that
 * receives generation work as queue-sorter messages.
 */
package velrifen.base.mixins.common.server;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.util.thread.ProcessorHandle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = ChunkMap.class, remap = false )
public interface ChunkMapAccessorMixin
{
	@Accessor( "worldgenMailbox" )
	ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> getBulkDispatcher();
}
