/*
 * Builds the operator-only "pregen" command tree and a "pregen_info" fallback for everyone else,
 * then implements each leaf as a static handler that receives a CommandWrapper. registerCommand
 * assembles the tree by merging sub-builders from sibling command classes and from the helpers
 * here into one CommandBuilder, then builds it into the dispatcher root. Handlers read named
 * arguments from the wrapper and check preconditions such as the dimension being loaded. They then
 * hand the work to ServerManager, DimensionManager or the task storages. Results go back to the
 * sender through the wrapper's feedback and error messages.
 */
package velrifen.common.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongPredicate;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiSection;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.base.api.TextUtil;
import velrifen.base.mixins.common.storage.RegionSectionCacheMixin;
import velrifen.common.base.GenTaskStorage;
import velrifen.common.base.SimpleTaskStorage;
import velrifen.common.base.TaskStorage;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.generator.ChunkProcess;
import velrifen.common.generator.minitasks.AgeScan;
import velrifen.common.generator.minitasks.CorruptionScan;
import velrifen.common.generator.minitasks.MapScanTask;
import velrifen.common.generator.minitasks.ScanSize;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.DimensionManager;
import velrifen.common.manager.ServerManager;
import velrifen.common.utils.misc.CommandBuilder;
import velrifen.common.utils.misc.CommandWrapper;

public class PregenCommand
{
	/**
	 * Shared instance, needed because createSimpleTasks is an instance method, so the static
	 * registerCommand reaches it through this field.
	 */
	public static PregenCommand INSTANCE = new PregenCommand();
	
	/**
	 * advArgs is only forwarded to the gen, deletion and benchmark start builders; the other
	 * subtrees do not depend on it.
	 */
	public static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher, boolean advArgs)
	{
		// Running bare "pregen" shows the documentation message, and hasPermission(3) hides the
		// whole tree from sources below level 3.
		CommandBuilder source = new CommandBuilder(Commands.literal("pregen").executes(CommandBuilder.action(PregenCommand::commandDocumentation)).requires((stack) -> stack.hasPermission(3)));
		{
			// The gen, deletion and benchmark starters are grouped under a single "start" literal
			// before that literal is merged into the root.
			CommandBuilder builder = new CommandBuilder("start");
			{
				builder.merge(GenCommand.INSTANCE.createGenStart(advArgs)).popTop();
				builder.merge(DeletionCommand.createDeletionCommand(advArgs)).popTop();
				builder.merge(BenchmarkCommand.createBenchmark(advArgs)).popTop();
				
			}
			source.merge(builder).popTop();
			source.merge(RetrogenCommand.createRetogenCommand()).popTop();
			source.merge(InfoCommand.createInfoCommand()).popTop();
			source.merge(createScanTasks()).popTop();
			// Unlike the other helpers, createControlTasks writes straight into source and returns
			// it, so it is not passed to merge.
			createControlTasks(source).popTop();
			source.merge(INSTANCE.createSimpleTasks(new CommandBuilder("utils"))).popTop();
			source.merge(MapCommands.createCommands()).popTop();
		}
		dispatcher.getRoot().addChild(source.build());
		// The requirement here is the exact negation of the one on "pregen", so each command
		// source can use exactly one of the two commands.
		dispatcher.getRoot().addChild(Commands.literal("pregen_info").requires((stack) -> !stack.hasPermission(3)).executes(CommandBuilder.action(PregenCommand::permissionInfo)).build());
	}
	
	static CommandBuilder createScanTasks()
	{
		CommandBuilder builder = new CommandBuilder("scan");
		{
			// Each scan is a literal followed by a dimension argument, and pop(2) backs out of
			// both so the next literal hangs off "scan" again.
			builder.literal("worldsize").arg("dimension", DimensionArgument.dimension(), PregenCommand::scanSize).pop(2);
			builder.literal("worldage").arg("dimension", DimensionArgument.dimension(), PregenCommand::scanAge).pop(2);
			builder.literal("worldcorruption").arg("dimension", DimensionArgument.dimension(), PregenCommand::scanCorruption).pop(2);
			builder.literal("worldmap").arg("dimension", DimensionArgument.dimension(), PregenCommand::scanMap).pop(2);
		}
		return builder;
	}
	
	static CommandBuilder createControlTasks(CommandBuilder source)
	{
		{
			source.literal("taskList").literal("gen", PregenCommand::listGenTasks).pop();
			source.literal("deletion", PregenCommand::listDeletionTasks).popTop();
		}
		{
			// The same consumer serves the bare literal and the form with a name; without the
			// argument, getOrDefault passes null as the task name.
			Consumer<CommandWrapper> cmd = wrapper -> ServerManager.INSTANCE.pauseTask(wrapper.getOrDefault("Task Name", String.class, null), wrapper::sendFeedBackMessage);
			source.literal("pause", cmd).arg("Task Name", StringArgumentType.word(), cmd).popTop();
			cmd = wrapper -> ServerManager.INSTANCE.resumeTask(wrapper.getOrDefault("Task Name", String.class, null), wrapper::sendFeedBackMessage);
			source.literal("resume", cmd).arg("Task Name", StringArgumentType.word(), cmd).popTop();
		}
		// A bare "continue" resumes through continueAny, while the named form offers every stored
		// task as a suggestion.
		source.literal("continue", PregenCommand::continueAny);
		source.arg("Task Name", StringArgumentType.word(), CommandBuilder.suggestions(TaskStorage::getTasks), PregenCommand::continueTask).popTop();
		{
			source.literal("stop", PregenCommand::stopAll);
			// Suggestions for "stop" come only from active tasks, whereas "continue" and "clear"
			// suggest all stored tasks.
			source.arg("Task Name", StringArgumentType.word(), CommandBuilder.suggestions(TaskStorage::getActiveTasks), PregenCommand::stopTask);
			// The optional Delete Task flag routes to the same handler, which switches from
			// stopping to removing when the flag is true.
			source.arg("Delete Task", BoolArgumentType.bool(), PregenCommand::stopTask).popTop();
			source.literal("clear", PregenCommand::clearTask);
			source.arg("Task Name", StringArgumentType.word(), CommandBuilder.suggestions(TaskStorage::getTasks), PregenCommand::clearTask).popTop();
			source.literal("processors", PregenCommand::processorCount).popTop();
		}
		
		return source;
	}
	
	protected CommandBuilder createSimpleTasks(CommandBuilder source)
	{
		{
			source.literal("dimensions").literal("info", PregenCommand::infoDimensions).pop();
			source.literal("disable").arg("dim", DimensionArgument.dimension(), PregenCommand::disableDimension).pop(2);
			// Enable suggests names from DimensionManager's registry, while disable accepts any
			// dimension argument without suggestions.
			source.literal("enable").arg("dim", DimensionArgument.dimension(), CommandBuilder.resourceSuggestions(DimensionManager.DimensionRegistry::getDims), PregenCommand::enableDimension).popTop();
			source.literal("cleanpois").arg("dim", DimensionArgument.dimension(), PregenCommand::cleanPois).popTop();
		}
		return source;
	}
	
	private static void cleanPois(CommandWrapper wrapper)
	{
		// The dimension must resolve to a loaded ServerLevel, because both its chunk cache and its
		// POI manager are needed.
		ResourceKey<Level> dimension = wrapper.getDimension("dim");
		ServerLevel level = ServerLifecycleHooks.getCurrentServer().getLevel(dimension);
		if(level == null)
		{
			wrapper.sendErrorMessage(TextUtil.dimensionMissing());
			return;
		}
		wrapper.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.pois.cleaning.start"));
		ServerChunkCache cache = level.getChunkSource();
		// The chunk cache is saved before any POI section is removed, and the sender is told once
		// the save has finished.
		cache.save(true);
		wrapper.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.pois.cleaning.saved"));
		
		// The mixin exposes the POI manager's in-memory section map, which is keyed by packed
		// section positions.
		Long2ObjectMap<Optional<PoiSection>> map = ((RegionSectionCacheMixin) cache.getPoiManager()).getStorage();
		// deleted starts as the map size before pruning and becomes the removed count after the
		// subtraction below. For example, 120 entries with 20 left afterwards reports 100.
		int deleted = map.size();
		// Drop POI sections whose chunk has no holder in the chunk cache
		map.keySet().removeIf((LongPredicate) pos -> ChunkProcess.getHolder(cache, ChunkPos.asLong(SectionPos.x(pos), SectionPos.z(pos))) == null);
		deleted -= map.size();
		wrapper.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.pois.cleaning.deleted", TextUtil.NUMBERS.format(deleted)));
	}
	
	/**
	 * All four scan handlers share this shape. The level lookup only checks that the dimension
	 * exists, and the task itself receives just the key and the sender id.
	 */
	private static void scanAge(CommandWrapper wrapper)
	{
		ResourceKey<Level> dimension = wrapper.getDimension("dimension");
		if(ServerLifecycleHooks.getCurrentServer().getLevel(dimension) == null)
		{
			wrapper.sendErrorMessage(TextUtil.dimensionMissing());
			return;
		}
		// Each mini task is registered under a fresh random UUID, so repeated scans of the same
		// dimension never collide on id.
		ServerManager.INSTANCE.startMiniTask(UUID.randomUUID(), new AgeScan(dimension, wrapper.getSenderId()));
		// Listener state for the sender is updated only after the task has started, so the first
		// update already includes it.
		ServerManager.INSTANCE.updateListeners(wrapper.getSenderId(), true);
	}
	
	private static void scanCorruption(CommandWrapper wrapper)
	{
		ResourceKey<Level> dimension = wrapper.getDimension("dimension");
		if(ServerLifecycleHooks.getCurrentServer().getLevel(dimension) == null)
		{
			wrapper.sendErrorMessage(TextUtil.dimensionMissing());
			return;
		}
		ServerManager.INSTANCE.startMiniTask(UUID.randomUUID(), new CorruptionScan(dimension, wrapper.getSenderId()));
		ServerManager.INSTANCE.updateListeners(wrapper.getSenderId(), true);
	}
	
	private static void scanMap(CommandWrapper wrapper)
	{
		ResourceKey<Level> dimension = wrapper.getDimension("dimension");
		if(ServerLifecycleHooks.getCurrentServer().getLevel(dimension) == null)
		{
			wrapper.sendErrorMessage(TextUtil.dimensionMissing());
			return;
		}
		ServerManager.INSTANCE.startMiniTask(UUID.randomUUID(), new MapScanTask(dimension, wrapper.getSenderId()));
		ServerManager.INSTANCE.updateListeners(wrapper.getSenderId(), true);
	}
	
	private static void scanSize(CommandWrapper wrapper)
	{
		ResourceKey<Level> dimension = wrapper.getDimension("dimension");
		if(ServerLifecycleHooks.getCurrentServer().getLevel(dimension) == null)
		{
			wrapper.sendErrorMessage(TextUtil.dimensionMissing());
			return;
		}
		ServerManager.INSTANCE.startMiniTask(UUID.randomUUID(), new ScanSize(dimension, wrapper.getSenderId()));
		ServerManager.INSTANCE.updateListeners(wrapper.getSenderId(), true);
	}
	
	/**
	 * Nests a clickable blue link component inside the red documentation message that bare
	 * "pregen" prints.
	 */
	private static void commandDocumentation(CommandWrapper source)
	{
		Style style = Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://docs.example/wiki")).withColor(ChatFormatting.BLUE);
		source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.info.documentation", TextUtil.translate("command.chunk_pregen.info.documentation.click_me").plainCopy().withStyle(style)).withStyle(ChatFormatting.RED));
	}
	
	/**
	 * This is reachable only through "pregen_info", which means the source lacks permission level
	 * 3.
	 */
	private static void permissionInfo(CommandWrapper source)
	{
		source.sendErrorMessage(TextUtil.translate("command.chunk_pregen.error.missing_permission"));
	}
	
	private static void disableDimension(CommandWrapper source)
	{
		// The key is built from the raw ResourceLocation argument instead of through getDimension
		// as the scan handlers do it.
		DimensionManager.INSTANCE.disableDimension(ResourceKey.create(Registries.DIMENSION, source.get("dim", ResourceLocation.class)), source::sendFeedBackMessage);
	}
	
	private static void enableDimension(CommandWrapper source)
	{
		DimensionManager.INSTANCE.enableDimension(ResourceKey.create(Registries.DIMENSION, source.get("dim", ResourceLocation.class)), source::sendFeedBackMessage);
	}
	
	private static void infoDimensions(CommandWrapper source)
	{
		source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.dimension.info"));
	}
	
	private static void processorCount(CommandWrapper source)
	{
		// Reports the JVM's available processor count next to the processor count ServerManager
		// reports.
		source.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.misc.cpu", Runtime.getRuntime().availableProcessors(), ServerManager.INSTANCE.getProcessors()));
	}
	
	private static void continueTask(CommandWrapper source)
	{
		// The named form passes the sender id and the whole wrapper, while continueAny supplies
		// only a feedback callback.
		ServerManager.INSTANCE.continueTask(source.getOrDefault("Task Name", String.class, null), source.getSenderId(), source);
	}
	
	private static void continueAny(CommandWrapper source)
	{
		ServerManager.INSTANCE.continueTask(source::sendFeedBackMessage);
	}
	
	private static void clearTask(CommandWrapper source)
	{
		ServerManager.INSTANCE.removeTask(source.getOrDefault("Task Name", String.class, null), source);
	}
	
	private static void stopTask(CommandWrapper source)
	{
		// Delete Task defaults to false when absent, so plain "stop <name>" stops the task and
		// "stop <name> true" removes it instead.
		if(source.getOrDefault("Delete Task", Boolean.class, false))
		{
			// get is used instead of getOrDefault because both routes into this handler include
			// the Task Name argument.
			ServerManager.INSTANCE.removeTask(source.get("Task Name", String.class), source);
		}
		else
		{
			ServerManager.INSTANCE.stopTask(source.get("Task Name", String.class), source, false);
		}
	}
	
	private static void stopAll(CommandWrapper source)
	{
		// A null name with the same false flag as stopTask applies the stop to all tasks rather
		// than a named one.
		ServerManager.INSTANCE.stopTask(null, source::sendFeedBackMessage, false);
	}
	
	private static void listGenTasks(CommandWrapper source)
	{
		GenTaskStorage storage = TaskStorage.getGenStorage();
		// empty turns false on the first stored task, so the error below is sent only when the
		// storage yields no names.
		boolean empty = true;
		for(String s : storage.getTasks())
		{
			empty = false;
			ITask task = storage.getTask(s);
			MutableComponent desc = task.getTaskDescription();
			if(storage.isTaskActive(s))
			{
				desc.append(TextUtil.translate("task.chunk_pregen.active_task"));
			}
			source.sendFeedBackMessage(desc);
		}
		if(empty)
		{
			source.sendErrorMessage(TextUtil.translate("task.chunk_pregen.no_tasks").plainCopy().withStyle(ChatFormatting.RED));
		}
	}

	private static void listDeletionTasks(CommandWrapper source)
	{
		SimpleTaskStorage<IDeletionTask> storage = TaskStorage.getDeletionStorage();
		// Works like listGenTasks but reads the deletion storage, whose entries are IDeletionTask
		// instances.
		boolean empty = true;
		for(String s : storage.getTasks())
		{
			empty = false;
			IDeletionTask task = storage.getTask(s);
			MutableComponent desc = task.getTaskDescription();
			if(storage.isTaskActive(s))
			{
				desc.append(TextUtil.translate("task.chunk_pregen.active_task"));
			}
			source.sendFeedBackMessage(desc);
		}
		if(empty)
		{
			source.sendErrorMessage(TextUtil.translate("task.chunk_pregen.no_tasks").plainCopy().withStyle(ChatFormatting.RED));
		}
	}
}
