/*
 * Runs one chunk pre-generation task tick by tick: a preparation phase reports shape-building
 * progress, then startTask binds a task and its ChunkProcess, and each onTickStop moves work
 * through the queues and finishes the task once everything is idle. Entries go from the process
 * into mainQueue. mainQueue's callback sends them on to lightQueue, to the waiting backlog or to
 * the unloader, and lightQueue's callback sends them to the unloader. The counters normalDone and
 * lightDone feed the speed counters, which drive the status line, the stored speed, the time
 * estimate and the client sync. prepaireTask must be called before startTask.
 */
package velrifen.common.generator;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ForkJoinWorkerThread;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.MutableComponent;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import velrifen.ChunkVelrifen;
import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.common.base.TaskStorage;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.IProcess;
import velrifen.common.manager.ServerManager;
import velrifen.common.utils.collections.FIFOQueue;
import velrifen.common.utils.misc.Area;
import velrifen.common.utils.misc.IntCounter;

public class ChunkProcessor implements IProcess<ChunkProcess, ITask>{
	public static Logger LOGGER = LogManager.getLogger("Pregen");

	/**
	 * Both speed counters receive running totals of finished chunks each tick; timeout receives
	 * the same total as gen_speed and is used in onTickStop to spot a main queue that makes no
	 * progress.
	 */
	IntCounter gen_speed = new IntCounter(20000, true);
	IntCounter light_speed = new IntCounter(20000, true);
	IntCounter timeout = new IntCounter(2400, false);
	PrepareProgress progress = null;
	
	ITask task;
	String taskName;
	ChunkProcess process=null;
	
	GeneratorQueue mainQueue = new GeneratorQueue(2000,2,true,this::onMainPassFinished);
	GeneratorQueue lightQueue =  new GeneratorQueue(2000,3,false,this::onLightPassFinished);
	ChunkUnloader unloader = new ChunkUnloader();
	/**
	 * Entries that still need their light pass but could not yet enter lightQueue. toLight grows
	 * with skipped entries added here and with what the unloader's process call returns, and it
	 * shrinks as entries move from here into lightQueue.
	 */
	FIFOQueue<ChunkEntry> chunksToLight = new FIFOQueue<>();
	
	Instant start;
	Duration terrainFinish = null;
	boolean multithreaded = false;
	boolean wasFull = false;
	long normalDone = 0;
	long lightDone = 0;
	long toLight = 0;
	int ticker = 0;
	boolean unpaused = true;
	boolean prepaire=false;
	boolean stopped = false;
	
	@Override
	public void prepaireTask(PrepareProgress progress, String taskName) {
		this.progress=progress;
		this.taskName=taskName;
		this.prepaire=true;
	}
	@Override
	public boolean startTask(ITask task,ChunkProcess process) {
		// A task starts only after prepaireTask, and not if the preparation progress is no longer
		// alive; the resets below keep figures from a previous task from carrying over.
		if(process==null||task==null||!prepaire||progress!=null &&!progress.isAlive()) {
			return false;
		}
		
		this.gen_speed.clear();
		this.light_speed.clear();
		this.chunksToLight.clear();
		this.timeout.clear();
		
		this.normalDone = 0;
		this.lightDone = 0;
		this.toLight = 0;
		this.ticker = 0;
		this.terrainFinish = null;
		
		this.task = task;
		this.process=process;
		this.start = Instant.now();
		this.unpaused=true;
		this.prepaire=false;
		this.wasFull=false;
		this.stopped=false;
		this.progress=null;
		// Read once per start, so a config change applies only to the next task.
		this.multithreaded=PregenConfig.INSTANCE.threadScheduler.get();
		
		lightQueue.setActiveFiles(multithreaded?3:2);
		return true;
	}
	@Override
	public boolean isMultithreaded() {
		return multithreaded;
	}
	@Override
	public boolean isBlockingRetrogen() {
		return true;
	}
	@Override
	public String getTaskName() {
		return taskName;
	}
	public ITask getTask() {
		return task;
	}
	@Override
	public UUID getTaskId() {
		return task==null?null:task.getTaskId();
	}
	@Override
	public boolean isRunning() {
		return unpaused;
	}
	@Override
	public void pauseTask() {
		if(process==null||!unpaused)
			return;
		// The interval since start or the last resume is added to the task's active time before
		// pausing, because getWorkTime counts the live interval only while unpaused.
		if(task!=null)
			task.addActiveTime(Duration.between(start, Instant.now()).toMillis());
		unpaused=false;
	}
	@Override
	public void resumeTask() {
		if(process==null||unpaused)
			return;

		unpaused=true;
		// Timeout keeps receiving zero progress while paused, so clearing it stops the resume from
		// looking like an immediate stall.
		timeout.clear();
		start=Instant.now();
	}
	@Override
	public void stopTask() {
		prepaire = false;
		// Without a bound process only the preparation can be cancelled.
		if(process==null) {
			if(progress!=null) {
				progress.interruptTask();
				progress=null;
			}
			return;
		}
		// In multithreaded mode only the pending tasks and the waiting light backlog are dropped.
		// The process, queues, task and progress are left in place until the running work drains,
		// and the task is then stored as stopped rather than finished.
		if(multithreaded) {
			process.clearTasks();
			this.chunksToLight.clear();
			this.stopped=true;
			return;
		}
		// A single-threaded stop tears everything down at once; active time is added only if the
		// task was running, since pauseTask has already added it otherwise.
		TaskStorage.getGenStorage().stopTask(getTaskName());
		process.interrupt();
		mainQueue.interrupt();
		lightQueue.interrupt();
		unloader.forceFinish(process);
		this.chunksToLight.clear();
		process=null;
		if(task!=null) {
			if(unpaused)
				task.addActiveTime(Duration.between(start, Instant.now()).toMillis());
			task=null;
		}
		if(progress!=null) {
			progress.interruptTask();
			progress=null;
		}
	}
	@Override
	public void onTickStart() {
		// Only during preparation: every 20th call reports value and max as a percentage, e.g. 250
		// of 1000 gives 25, and a dead progress stops the task.
		if(progress!=null&&ticker++%20==0) {
			if(!progress.isAlive()) {
				stopTask();
				return;
			}
			long pr = progress.getValue();
			long max = progress.getMax();
			double d = ((double)pr)/max*100;
			ServerManager.INSTANCE.listen(TextUtil.translate("process.chunk_pregen.prepare",NUMBERS.format(pr),NUMBERS.format(max),FLOATING_NUMBERS.format(d)).withStyle(ChatFormatting.AQUA));
		}
		
	}
	@Override
	public void onTickStop(boolean lag) {
		// A lagging tick does no work at all, including the unloader pass and the finish check.
		if(process==null||lag)
			return;
		toLight+=unloader.process(chunksToLight);
		process.onTick();
		
		if(unpaused) {
			// Single-threaded tasks with a sub-task feed lightQueue directly and bypass mainQueue;
			// otherwise work goes through mainQueue and the backlog moves into lightQueue in order
			// for as long as it accepts entries.
			if(!multithreaded&&process.getTaskType().hasSubTask()) {
				process.drainIntoQueue(lightQueue);
			}else {
				process.drainIntoQueue(mainQueue);
				while(!this.chunksToLight.isEmpty()&&lightQueue.enqueue(this.chunksToLight.first()))
					this.toLight-=this.chunksToLight.dequeue().getTotalSize();
			}
		}
		mainQueue.tick();
		lightQueue.tick();
		// The counters take the finished total plus the queue's sub-progress; light_speed starts
		// only once light work has shown any progress.
		gen_speed.setNewValue(normalDone+mainQueue.getSubProgress());
		timeout.setNewValue(normalDone+mainQueue.getSubProgress());
		if(lightDone>0||lightQueue.getSubProgress()>0)
			light_speed.setNewValue(lightDone+lightQueue.getSubProgress());
		
		// ticker advances here every tick, so the status line and the stall check run every 20th
		// tick. A stall means main work is pending while the full timeout window totals nothing;
		// the background pool's stacks are then logged and the queue is nudged.
		if(ticker++%20==0&&unpaused) {
			MutableComponent comp = TextUtil.translate("process.chunk_pregen.logger_split").plainCopy();
			List<ChunkLogger> loggers= PregenConfig.INSTANCE.loggerOrder.get();
			int m = loggers.size();
			for(int i = 0;i<m;i++) {
				ChunkLogger log = loggers.get(i);
				log.append(comp,this);
				if(i!=m-1)
					comp.append(TextUtil.translate("process.chunk_pregen.logger_split"));
			}
			ServerManager.INSTANCE.listen(comp);
			if(!mainQueue.isNotWorking()&&timeout.isFull()&&timeout.getTotalValue()<=0) {
				printThreadPool();
				mainQueue.attemptUnstucking();
				timeout.clear();
			}
		}
		if(task!=null) {
			// The speed is stored once when the light counter first becomes full, and again
			// whenever ticker reaches a multiple of 24000 while it stays full.
			if(wasFull!=light_speed.isFull()) {
				boolean justFilled = !wasFull;
				wasFull=light_speed.isFull();

				if(justFilled) {
					PregenConfig.INSTANCE.storeSpeed(task.getDimension(),light_speed.getTotalValue());
				}
			}else if(wasFull&&ticker%24000==0) {
				PregenConfig.INSTANCE.storeSpeed(task.getDimension(),light_speed.getTotalValue());
			}
		}
		
		process.getProvider().getLightEngine().tryScheduleUpdate();
		
		// A stopped multithreaded task also ends here while paused; finishing needs the process,
		// both queues and the unloader to be idle.
		if(process.isDone()&&mainQueue.isNotWorking()&&lightQueue.isNotWorking()&&unloader.isFinished()&&(unpaused||stopped)) {
			onTaskFinished();
		}
		
	}
	/**
	 * Logs the stack frames of each worker thread that belongs to the game's background executor,
	 * one entry per thread.
	 */
	public void printThreadPool () {
		MutableComponent comp = TextUtil.translate("process.chunk_pregen.stuck.start");
		for(Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread th = entry.getKey();
			if(th instanceof ForkJoinWorkerThread&&((ForkJoinWorkerThread) th).getPool()==Util.backgroundExecutor()) {
				MutableComponent inner_comp = TextUtil.translate("process.chunk_pregen.stuck.thread",th.getName());
				for(StackTraceElement st : entry.getValue()) {
					inner_comp.append(st.toString()).append(TextUtil.translate("process.chunk_pregen.stuck.split"));
				}
				comp.append(inner_comp);
			}
		}
		ChunkVelrifen.LOGGER.info(comp.getString());
	}
	protected void onTaskFinished() {
		ServerManager.INSTANCE.listen(TextUtil.translate("process.chunk_pregen.finish.cleanup"));
		process.getProvider().save(false);
		ServerManager.INSTANCE.listen(TextUtil.translate("process.chunk_pregen.finish",getTime(),process.getTotalChunks()));
		
		// Taken before task is cleared, because getWorkTime adds the task's stored active time.
		Duration time = getWorkTime();
		long total = process.getTotalChunks();
		
		process.onTaskFinished();
		process=null;
		// A stopped task is stored as stopped with its live time added; a completed one gets its
		// terrain and total times and is removed from storage.
		if(stopped) {
			TaskStorage.getGenStorage().stopTask(task.getName());
			if(unpaused)
				task.addActiveTime(Duration.between(start, Instant.now()).toMillis());
		} else {
		task.onCompletion(terrainFinish==null?time:terrainFinish, time, total);
		TaskStorage.getGenStorage().removeTask(task.getName());
		}
		// The next task may start on this processor from inside onTaskFinished, so task is cleared first.
		ITask finished=task;
		task=null;
		ServerManager.INSTANCE.onTaskFinished(finished.getDimension());
	}
	/**
	 * Unloaded entries count as lit at once. An unfinished sub-task goes straight to lightQueue
	 * only if that queue is idle and accepts it. Skipped entries lose the flag and wait in
	 * chunksToLight if they have a sub-task; the rest go to the unloader.
	 */
	protected void onMainPassFinished(ChunkEntry file) {
		this.normalDone+=file.getTotalSize();
		if(process.isDone()&&mainQueue.isNotWorking())
			terrainFinish=getWorkTime();
		
		if(file.isUnloaded()) {
			this.lightDone+=file.getTotalSize();
			return;
		}
		
		if(unpaused&&file.hasSubTask()&&!file.isTaskFinished()) {
			if(lightQueue.isNotWorking()&&lightQueue.enqueue(file))
				return;
		}
		if(file.isSkipped()) {
			file.removeSkip();
			if(file.hasSubTask()) {
				this.chunksToLight.enqueue(file);
				this.toLight+=file.getTotalSize();
			}
		}else
			unloader.enqueue(file);
	}
	protected void onLightPassFinished(ChunkEntry file) {
		this.lightDone+=file.getTotalSize();
		unloader.enqueue(file);
		
	}
	protected Duration getWorkTime() {
		// Paused time is already in the task's active time, so only the running interval since
		// start is added.
		Duration time = unpaused ? Duration.between(Instant.now(), start).abs() : Duration.ZERO;
		return task==null?time:time.plusMillis(task.getActiveTime());
	}
	protected String getTime() {
		return DurationFormatUtils.formatDuration(getWorkTime().toMillis(), "HH:mm:ss");
	}
	public long getTotal() {
		return process!=null?process.getTotalChunks():0;
	}
	public long getGenDone() {
		return multithreaded?gen_speed.getLastValue():light_speed.getLastValue();
	}
	public long getLightDone() {
		return light_speed.getLastValue();
	}
	public float getActiveSpeed() {
		return light_speed.getTotalValue();
	}
	@Override
	public long getExpectedTime() {
		if(process==null)
			return 0;
		float speed = light_speed.getTotalValue();
		if(speed<=0) {
			return 0;
		}
		// Remaining chunks divided by the light speed is truncated to a whole number before the
		// multiplication by 50; e.g. 6000 left at speed 30 gives 200, so 10000.
		return (long) ((process.getTotalChunks()-this.lightDone)/speed)*50;
	}

	@Override
	public byte getClientDataId() {
		return 1;
	}
	@Override
	public void sendClientData(FriendlyByteBuf buf) {
		// The receiver must read this layout in this order: a preparing flag, the name, the type
		// (-1 without a task) and the memory figures, then either preparation value and max or the
		// full running state.
		buf.writeBoolean(prepaire||task==null||process==null);
		buf.writeUtf(taskName);
		buf.writeByte(task!=null?task.getGenType():-1);
		Runtime runtime = Runtime.getRuntime();
		buf.writeLong(runtime.totalMemory());
		buf.writeLong(runtime.maxMemory());
		buf.writeLong(runtime.freeMemory());
		if(prepaire||task==null||process==null) {
			buf.writeLong(progress==null?0:progress.getValue());
			buf.writeLong(progress==null?0:progress.getMax());
		}else {
			buf.writeBoolean(unpaused);
			if(process.isValidating()) {
				buf.writeBoolean(true);
				long[] prog = process.getValidationProgress();
				buf.writeLong(prog[0]);
				buf.writeLong(prog[1]);
			}else {
				buf.writeBoolean(false);
			}
			buf.writeBoolean(multithreaded);
			buf.writeLong(getWorkTime().toMillis());
			buf.writeLong(process.getTotalChunks());
			// Single-threaded sub-task types report light progress as their main figure; the
			// second pair is the gen speed for RETROGEN and the light speed otherwise.
			buf.writeLong(multithreaded||!process.getTaskType().hasSubTask()?gen_speed.getLastValue():light_speed.getLastValue());
			buf.writeFloat(multithreaded||!process.getTaskType().hasSubTask()?gen_speed.getTotalValue():light_speed.getTotalValue());

			if(process.getTaskType()==GenerationType.RETROGEN) {
				buf.writeLong(gen_speed.getLastValue());
				buf.writeFloat(gen_speed.getTotalValue());
			}else {
				buf.writeLong(light_speed.getLastValue());
				buf.writeFloat(light_speed.getTotalValue());
			}
			buf.writeInt(process.getPointsOfInterest());
			buf.writeInt(process.getLoadedChunks());
			buf.writeLong(toLight);
			buf.writeInt(unloader.getChunksToUnload());
			Area a = lightQueue.getWorkingArea();
			buf.writeBoolean(a!=null);
			if(a!=null)
				a.write(buf);
			buf.writeUUID(task.getTaskId());
		}	
	}
}
