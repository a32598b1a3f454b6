/*
 * Gives read access to the distance manager's ticketThrottlerReleaser, a handle that accepts
 * queue-sorter Release messages, under the name getLightTasks.
 */
package velrifen.base.mixins.common.storage;

import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.util.thread.ProcessorHandle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = DistanceManager.class, remap = false )
public interface TicketManagerMixin
{
	@Accessor( "ticketThrottlerReleaser" )
	ProcessorHandle<ChunkTaskPriorityQueueSorter.Release> getLightTasks();
}
