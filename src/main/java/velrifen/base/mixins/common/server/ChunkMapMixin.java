/*
 * Wraps ChunkMap's world-generation mailbox in a BulkChunkTaskDispatcher and redirects generation
 * tasks to it when it is enabled. The constructor hook builds the dispatcher around the newly
 * created mailbox. It then stores the dispatcher in the queue sorter's queue map under that
 * mailbox, replacing any entry already there. Last, it overwrites the field, so later posts
 * through worldgenMailbox reach the dispatcher. runGenerationTask checks the field on entry and,
 * if the dispatcher reports itself enabled, submits the task to it and cancels the vanilla body.
 */
package velrifen.base.mixins.common.server;

import com.llamalad7.mixinextras.sugar.Local;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ChunkGenerationTask;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.util.thread.ProcessorMailbox;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velrifen.common.utils.chunkmap.BulkChunkTaskDispatcher;

@Mixin( value = ChunkMap.class, remap = false )
public class ChunkMapMixin
{
	
	/**
	 * Mutable lets the constructor hook reassign this final field.
	 */
	@Shadow
	@Final
	@Mutable
	private ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> worldgenMailbox;
	@Shadow
	@Final
	private ChunkTaskPriorityQueueSorter queueSorter;
	
	/**
	 * Fires right after the constructor stores worldgenMailbox. With require = 0, a missing target
	 * does not fail the mixin. The first local ProcessorMailbox<Runnable> is taken as the raw
	 * generation mailbox.
	 */
	@Inject( method = "<init>", at = @At( value = "FIELD", target = "Lnet/minecraft/server/level/ChunkMap;worldgenMailbox:Lnet/minecraft/util/thread/ProcessorHandle;", shift = At.Shift.AFTER, opcode = Opcodes.PUTFIELD ), require = 0 )
	private void injectCall( final CallbackInfo ci, @Local( ordinal = 0 ) ProcessorMailbox<Runnable> worldGenBox, @Local( argsOnly = true ) Executor executor )
	{
		// The sleep check is a lambda, so it reads the sorter's sleeping set on every call rather
		// than once here.
		BulkChunkTaskDispatcher dispatcher = new BulkChunkTaskDispatcher( worldGenBox, worldgenMailbox, () -> ( (ChunkQueueSorterMixin) queueSorter ).getSleeping().contains( worldGenBox ),
				executor );
		( (Map) ( (ChunkQueueSorterMixin) queueSorter ).getQueues() ).put( worldGenBox, dispatcher );
		// This must come last: the dispatcher above was handed the field's previous value, which
		// this line replaces.
		worldgenMailbox = dispatcher;
	}
	
	@Inject( method = "runGenerationTask(Lnet/minecraft/server/level/ChunkGenerationTask;)V", at = @At( "HEAD" ), require = 0, cancellable = true )
	private void onRunGenerationTask( ChunkGenerationTask task, CallbackInfo ci )
	{
		// As we are passing the original mailbox into the mix let's intercept anything that runs the task but only cancel it if the bulk one is enabled
		// So if we are not running it then that will just be a direct call
		if( this.worldgenMailbox instanceof BulkChunkTaskDispatcher )
		{
			BulkChunkTaskDispatcher bulk = (BulkChunkTaskDispatcher) this.worldgenMailbox;
			// When the dispatcher is disabled, the vanilla method body runs unchanged.
			if( bulk.isEnabled() )
			{
				bulk.submit( task );
				ci.cancel();
			}
		}
	}
	
}
