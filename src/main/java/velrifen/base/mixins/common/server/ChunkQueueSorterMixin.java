/*
 * Exposes the queue sorter's per-mailbox queue map and its set of sleeping mailboxes;
 * ChunkMapMixin writes to the first and polls the second.
 */
package velrifen.base.mixins.common.server;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.server.level.ChunkTaskPriorityQueue;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.util.Unit;
import net.minecraft.util.thread.ProcessorHandle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin( value = ChunkTaskPriorityQueueSorter.class, remap = false )
public interface ChunkQueueSorterMixin
{
	
	/**
	 * The accessor returns the sorter's own map, so puts change the live sorter state.
	 */
	@Accessor( "queues" )
	Map<ProcessorHandle<?>, ChunkTaskPriorityQueue<? extends Function<ProcessorHandle<Unit>, ?>>> getQueues();
	
	@Accessor( "sleeping" )
	Set<ProcessorHandle<?>> getSleeping();
}
