/*
 * Builds the "retrogen" command tree for choosing the features that retrogen places. add and
 * remove switch a feature on or off in RetrogenManager, and only while no blocking task runs. show
 * prints the enabled features with clickable remove links. The list branches print features not
 * yet enabled, each with a clickable add link. Every lookup rebuilds its lists from the server
 * registries through getMappedFeatures, so each returned list is a fresh copy that callers can
 * sort or trim.
 */
package velrifen.common.commands;

import com.mojang.brigadier.arguments.StringArgumentType;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.base.api.TextUtil;
import velrifen.common.generator.RetrogenManager;
import velrifen.common.manager.ServerManager;
import velrifen.common.utils.misc.CommandBuilder;
import velrifen.common.utils.misc.CommandWrapper;

public class RetrogenCommand {

	public static CommandBuilder createRetogenCommand() {
		CommandBuilder retrogen = new CommandBuilder("retrogen");
		
		// Suggestions for add leave out enabled features, and those for remove offer only enabled
		// ones.
		retrogen.literal("add")
		.arg("id", ResourceLocationArgument.id(), CommandBuilder.resourceSuggestions(RetrogenCommand::inactiveSuggestions), RetrogenCommand::activateRetrogen).popTop();
		retrogen.literal("remove")
		.arg("id", ResourceLocationArgument.id(), CommandBuilder.resourceSuggestions(RetrogenCommand::activeSuggestions), RetrogenCommand::deactivateRetrogen).popTop();
		retrogen.literal("show", RetrogenCommand::showActive).popTop();
		// With no popTop after list and sorted, the next two nodes nest, giving "list", "list
		// sorted" and "list sorted <mod>", the last matching the command text built in listMods.
		retrogen.literal("list", RetrogenCommand::listAll);
		retrogen.literal("sorted", RetrogenCommand::listMods);
		retrogen.arg("mod", StringArgumentType.word(), CommandBuilder.suggestions(RetrogenCommand::modSuggestions), RetrogenCommand::listModSelected).popTop();
		
		return retrogen;
	}
	
	/**
	 * removeAll works on the fresh copy from getAllGenerators, so the manager's own set is
	 * untouched.
	 */
	private static Collection<ResourceLocation> inactiveSuggestions() {
		List<ResourceLocation> list = getAllGenerators();
		list.removeAll(RetrogenManager.INSTANCE.getActiveFeatures());
		return list;
	}
	
	private static Collection<ResourceLocation> activeSuggestions() {
		return RetrogenManager.INSTANCE.getActiveFeatures();
	}
	
	private static Collection<String> modSuggestions() {
		return getKnownMods();
	}
	
	private static void showActive(CommandWrapper context) {
		Set<ResourceLocation> locations = RetrogenManager.INSTANCE.getActiveFeatures();
		// No enabled features gives an error and no header line.
		if(locations.isEmpty()) {
			context.sendErrorMessage(TextUtil.translate("command.chunk_pregen.retrogen.error.empty"));
			return;
		}
		context.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.retrogen.enabled", locations.size()));
		for(ResourceLocation location : locations) {
			// Each line carries a clickable "disable" link that runs the remove command for that
			// id.
			context.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.retrogen.feature", location.toString(), 
					TextUtil.translate("command.chunk_pregen.retrogen.disable").copy().setStyle(createCommand(location.toString(), false))));
		}
	}
	
	private static void listAll(CommandWrapper context) {
		list(context, getAllGenerators());
	}

	private static void listMods(CommandWrapper context) {
		List<String> list = getKnownMods();
		list.sort(String.CASE_INSENSITIVE_ORDER);
		for(String mod : list) {
			// Clicking a mod name runs the nested list command for that mod.
			Style style = Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pregen retrogen list sorted " + mod))
					.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextUtil.translate("command.chunk_pregen.retrogen.list")));
			context.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.retrogen.mod", 
					TextUtil.literalPascal(mod).setStyle(style).withStyle(ChatFormatting.GOLD)));
		}
	}
	
	private static void listModSelected(CommandWrapper context) {
		// An unknown mod name yields an empty list, which list reports with the "full" error.
		list(context, getGeneratorsForMod(context.get("mod", String.class)));
	}
	
	private static void list(CommandWrapper context, List<ResourceLocation> locations) {
		// This trims the caller's list in place, leaving only disabled features. Empty therefore
		// means either all are enabled or none are known.
		locations.removeAll(RetrogenManager.INSTANCE.getActiveFeatures());
		if(locations.isEmpty()) {
			context.sendErrorMessage(TextUtil.translate("command.chunk_pregen.error.retrogen.full"));
			return;
		}
		// Sorts by the full id text ignoring case, so "a:z" comes before "B:a".
		locations.sort((a, b) -> a.toString().compareToIgnoreCase(b.toString()));
		context.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.retrogen.disabled", locations.size()));
		for(ResourceLocation location : locations) {
			context.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.retrogen.feature", 
					TextUtil.literal(location.getNamespace()).withStyle(ChatFormatting.BLUE), 
					TextUtil.literal(location.toString()).withStyle(ChatFormatting.GOLD)).setStyle(createCommand(location.toString(), true)));
		}
	}
	
	private static void activateRetrogen(CommandWrapper context) {
		// Checked before the id is read, so no change is made while a blocking task runs.
		if(ServerManager.INSTANCE.hasRetroBlockingTask()) {
			context.sendErrorMessage(TextUtil.translate("command.chunk_pregen.error.retrogen.active"));
			return;
		}
		
		ResourceLocation value = context.get("id", ResourceLocation.class);
		RetrogenManager handler = RetrogenManager.INSTANCE;
		// Only ids present in the registry mapping are accepted; this is a linear scan of the
		// freshly built list.
		if(!getAllGenerators().contains(value)) {
			context.sendErrorMessage(TextUtil.translate("command.chunk_pregen.error.retrogen.invalid_type"));
			return;
		}
		handler.enableFeature(value);
		context.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.retrogen.add", value.toString()));
	}
	
	private static void deactivateRetrogen(CommandWrapper context) {
		if(ServerManager.INSTANCE.hasRetroBlockingTask()) {
			context.sendErrorMessage(TextUtil.translate("command.chunk_pregen.error.retrogen.active"));
			return;
		}
		
		ResourceLocation value = context.get("id", ResourceLocation.class);
		RetrogenManager handler = RetrogenManager.INSTANCE;
		// The id is checked against every known feature, as add does.
		if(!getAllGenerators().contains(value)) {
			context.sendErrorMessage(TextUtil.translate("command.chunk_pregen.error.retrogen.invalid_type"));
			return;
		}
		handler.disableFeature(value);
		context.sendFeedBackMessage(TextUtil.translate("command.chunk_pregen.retrogen.remove", value.toString()));
	}
	
	private static Style createCommand(String args, boolean add) {
		// Builds the text run on click; args is the feature id as a string.
		String s = (add ? "/pregen retrogen add " : "/pregen retrogen remove ") + args;
		return Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, s)).withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
				TextUtil.translate(add ? "command.chunk_pregen.retrogen.enable" : "command.chunk_pregen.retrogen.disable")));
	}
	
	/**
	 * Every feature the server knows, mod by mod and category by category.
	 */
	private static Map<String, Map<String, List<ResourceLocation>>> getMappedFeatures() {
		return RetrogenManager.INSTANCE.getAllMappedFeatures(ServerLifecycleHooks.getCurrentServer().registryAccess());
	}
	
	private static List<ResourceLocation> getAllGenerators() {
		List<ResourceLocation> list = new ObjectArrayList<>();
		// Flattens mod → category → features into one list, in the maps' iteration order.
		getMappedFeatures().values().forEach(categories -> categories.values().forEach(list::addAll));
		return list;
	}
	
	private static List<String> getKnownMods() {
		// A copy of the key set, so listMods can sort it.
		return new ObjectArrayList<>(getMappedFeatures().keySet());
	}
	
	private static List<ResourceLocation> getGeneratorsForMod(String mod) {
		List<ResourceLocation> list = new ObjectArrayList<>();
		// getOrDefault with an empty map turns an unknown mod into an empty list rather than a
		// null.
		getMappedFeatures().getOrDefault(mod, Map.of()).values().forEach(list::addAll);
		return list;
	}
	
}
