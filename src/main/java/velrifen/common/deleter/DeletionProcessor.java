/*
 * Runs one chunk deletion task on the server tick for an IProcess manager. prepaireTask enters the
 * preparing state, in which onTickStart reports the PrepareProgress every 20 ticks. startTask then
 * takes the ChunkDeleter built during that phase and is refused outside it. Each onTickStop works
 * through the deleter's regions within a 50 ms budget, adds their counts and reports status, and
 * the task finishes once the deleter is empty. Active time is stored on the task in segments: it
 * is added on pause and stop, and counting restarts on resume.
 */
package velrifen.common.deleter;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.MutableComponent;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.common.base.TaskStorage;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.generator.ChunkLogger;
import velrifen.common.manager.IProcess;
import velrifen.common.manager.ServerManager;
import velrifen.common.utils.misc.DeltaTimer;
import velrifen.common.utils.misc.IntCounter;

public class DeletionProcessor implements IProcess<ChunkDeleter,IDeletionTask>
{

	/**
	 * True from prepaireTask until startTask or stopTask; while it is true the client is sent
	 * preparation progress instead of counts.
	 */
	boolean prepairing = true;
	boolean unpaused = true;
	
	long chunksDeleted = 0;
	long chunksFailed = 0;
	
	IDeletionTask task;
	String taskName;
	ChunkDeleter deleter;
	DeltaTimer timer = new DeltaTimer();
	PrepareProgress progress = null;
	IntCounter deletionSpeed = new IntCounter(2000);
	/**
	 * Shared by both tick hooks to pace messages; reset by startTask.
	 */
	int ticker = 0;
	
	/**
	 * Instant of the last start or resume; the time since then is the current active segment.
	 */
	Instant start;

	@Override
	public void prepaireTask(PrepareProgress progress2, String name) {
		this.progress = progress2;
		this.taskName = name;
		this.prepairing = true;
	}


	@Override
	public boolean startTask(IDeletionTask task, ChunkDeleter prepairedTask) {
		// Accepted only while preparing and with both objects present, so a second start, or a
		// start after stopTask, returns false.
		if(prepairedTask == null || task==null || !prepairing)
			return false;
		this.deleter = prepairedTask;
		this.task = task;
		this.chunksDeleted = 0;
		this.chunksFailed = 0;
		this.ticker = 0;
		this.start = Instant.now();
		deletionSpeed.clear();
		this.timer.reset();
		this.unpaused = true;
		this.prepairing = false;
		this.progress = null;
		return true;
	}


	@Override
	public boolean isMultithreaded() {
		return false;
	}


	@Override
	public boolean isBlockingRetrogen() {
		return false;
	}


	@Override
	public String getTaskName() {
		return this.taskName;
	}


	@Override
	public UUID getTaskId() {
		return this.task == null ? null : this.task.getTaskId();
	}


	@Override
	public boolean isRunning() {
		return this.unpaused;
	}


	@Override
	public void pauseTask() {
		// Repeated calls do nothing; the first one adds the running segment to the task's stored
		// time.
		if(!this.unpaused)
			return;
		if(this.task != null)
			this.task.addActiveTime(Duration.between(this.start, Instant.now()).toMillis());
		this.unpaused = false;
	}


	@Override
	public void resumeTask() {
		if(this.unpaused)
			return;
		this.unpaused = true;
		// A new segment begins, so time spent paused is not counted.
		this.start = Instant.now();
	}


	@Override
	public void stopTask() {
		// The deleter is interrupted, which empties it and hands back the POI storage. The running
		// segment is stored only when not paused, because pauseTask has already stored it.
		TaskStorage.getDeletionStorage().stopTask(this.getTaskName());
		if(this.deleter!=null)
		{
			this.deleter.interrupt();
			this.deleter = null;
		}
		if(this.task!=null)
		{
			if(this.unpaused)
				this.task.addActiveTime(Duration.between(this.start, Instant.now()).toMillis());
			this.task = null;
		}
		this.prepairing = false;
		if(this.progress!=null)
		{
			this.progress.interruptTask();
			this.progress = null;
		}
	}


	@Override
	public void onTickStart() {
		if(this.progress != null)
		{
			// The first call and every 20th call after it report; e.g. value 250 of max 1000 shows
			// 25.
			if(this.ticker++ % 20 == 0)
			{
				long value = this.progress.getValue();
				long max = this.progress.getMax();
				double progress =  value/(double)max * 100;
				ServerManager.INSTANCE.listen(TextUtil.translate("process.chunk_pregen.prepare", NUMBERS.format(value), NUMBERS.format(max), FLOATING_NUMBERS.format(progress)).withStyle(ChatFormatting.AQUA));
			}
		}
	}


	@Override
	public void onTickStop(boolean serverPaused) {
		if(serverPaused || this.deleter==null || !this.unpaused)
			return;
		// If recent ticks averaged more than the configured deletion time, this tick is skipped.
		// The timer is still run so the average can come back down.
		if(this.timer.getAverage() > PregenConfig.INSTANCE.deletionTimeLimit.get())
		{
			this.timer.start();
			this.timer.finish();
			return;
		}
		// Flushes the server's chunks and closes its region files before any of them are
		// rewritten.
		this.deleter.start();
		ChunkDeleter.DeleterEntry entry;
		this.timer.start();
		// Whole regions are processed until 50 ms have passed, so the last region can run past
		// that limit.
		while((this.timer.getDeltaTime() < 50L))
		{
			entry = this.deleter.getNextTask();
			if(entry == null)
			{
				break;
			}
			entry.update();
			this.chunksDeleted += entry.getRemoved();
			this.chunksFailed += entry.getSkipped();
		}
		this.timer.finish();
		// The running total of handled chunks, deleted plus failed, is fed to the speed counter
		// each tick.
		this.deletionSpeed.setNewValue(this.chunksDeleted + this.chunksFailed);
		// A status line with name, dimension, counts and memory is sent on every 20th processed
		// tick.
		if(this.unpaused && (this.ticker++ % 20 == 0))
		{
			MutableComponent text = TextUtil.translate("process.chunk_pregen.stuck.split").plainCopy();
			text.append(ChunkLogger.wrap(TextUtil.translate("task.chunk_pregen.name", this.getTaskName()).withStyle(ChatFormatting.RED))).append(TextUtil.translate("process.chunk_pregen.stuck.split"));
			text.append(ChunkLogger.wrap(TextUtil.translate("task.chunk_pregen.dimension", TextUtil.dimension(this.deleter.getType())).withStyle(ChatFormatting.GREEN))).append(TextUtil.translate("process.chunk_pregen.stuck.split"));
			text.append(ChunkLogger.wrap(TextUtil.translate("deleter.chunk_pregen.progress",NUMBERS.format(this.chunksDeleted),NUMBERS.format(this.chunksFailed),NUMBERS.format(this.deleter.getTotal())).withStyle(ChatFormatting.BLUE))).append(TextUtil.translate("process.chunk_pregen.stuck.split"));
			text.append(ChunkLogger.wrap(TextUtil.ram().withStyle(ChatFormatting.LIGHT_PURPLE)));
			ServerManager.INSTANCE.listen(text);
		}
		if(this.deleter.isDone())
			this.onTaskFinished();
	}


	protected void onTaskFinished() {
		// getTime still reads the task's stored time here, before task is cleared below.
		ServerManager.INSTANCE.listen(TextUtil.translate("deleter.chunk_pregen.finish",this.getTime(),this.deleter.getTotal()));
		this.deleter.onFinished();
		this.deleter = null;
		TaskStorage.getDeletionStorage().removeTask(this.getTaskName());
		// The next task may start on this processor from inside onTaskFinished, so task is cleared first.
		IDeletionTask finished = this.task;
		this.task = null;
		ServerManager.INSTANCE.onTaskFinished(finished.getDimension());
	}


	protected Duration getWorkTime()
	{
		// While running this is the time since the last start or resume plus the time already
		// stored on the task. While paused it is only the stored time.
		Duration duration = this.unpaused ? Duration.between(Instant.now(), start).abs() : Duration.ZERO;
		return this.task == null ? duration : duration.plusMillis(this.task.getActiveTime());
	}

	protected String getTime() {
		return DurationFormatUtils.formatDuration(this.getWorkTime().toMillis(), "HH:mm:ss");
	}
	
	@Override
	public long getExpectedTime() {
		if(this.deleter==null)
			return 0;
		float chunks_per = this.deletionSpeed.getTotalValue();
		if(chunks_per <= 0)
			return 0;
		// Remaining chunks divided by the counter's total value, truncated, then multiplied by 50;
		// e.g. total 10000 with 4000 handled and a value of 300 gives 20, so 1000. Zero with no
		// deleter or no speed yet.
		return ((long)((this.deleter.getTotal() - (this.chunksDeleted + this.chunksFailed))/chunks_per)) * 50;
	}
	

	@Override
	public byte getClientDataId() {
		return 2;
	}

	/**
	 * Layout: name, the preparing flag, total, max and free memory in bytes, then either progress
	 * value and max (0 without a progress) or paused state, work time in ms, total, deleted and
	 * failed. The same flag selects both branches, so a reader must check it before reading the
	 * rest.
	 */
	@Override
	public void sendClientData(FriendlyByteBuf buffer) {
		buffer.writeUtf(this.taskName);
		buffer.writeBoolean(this.prepairing || this.task == null || this.deleter == null);
		Runtime runtime = Runtime.getRuntime();
		buffer.writeLong(runtime.totalMemory());
		buffer.writeLong(runtime.maxMemory());
		buffer.writeLong(runtime.freeMemory());
		if(this.prepairing || this.task == null || this.deleter == null)
		{
			buffer.writeLong(this.progress == null ? 0 : this.progress.getValue());
			buffer.writeLong(this.progress == null ? 0 : this.progress.getMax());
		}
		else
		{
			buffer.writeBoolean(this.unpaused);
			buffer.writeLong(this.getWorkTime().toMillis());
			buffer.writeLong(this.deleter.getTotal());
			buffer.writeLong(this.chunksDeleted);
			buffer.writeLong(this.chunksFailed);
		}
	}
	
}
