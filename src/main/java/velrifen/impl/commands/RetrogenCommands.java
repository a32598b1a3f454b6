package velrifen.impl.commands;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

import velrifen.base.api.TextUtil;
import velrifen.impl.commands.base.CommandBuilder;
import velrifen.impl.commands.base.CommandNode;
import velrifen.impl.commands.base.PregenCommands.CommandContext;
import velrifen.impl.commands.base.args.StringArgument;
import velrifen.impl.retrogen.RetrogenManager;

/**
 * Builds the "retrogen" command tree. Every handler reads and changes the shared
 * RetrogenManager.INSTANCE state.
 */
public class RetrogenCommands {

	public static CommandNode createRetrogenCommands() {
		CommandBuilder retrogen = new CommandBuilder("retrogen");
		
		// popTop after each branch returns the builder to the root, so the next literal becomes a
		// sibling rather than a child.
		retrogen.literal("add")
		.arg("id", StringArgument.text(), RetrogenCommands::inactiveSuggestions, RetrogenCommands::activateRetrogen).popTop();
		retrogen.literal("remove")
		.arg("id", StringArgument.text(), RetrogenCommands::activeSuggestions, RetrogenCommands::deactivateRetrogen).popTop();
		retrogen.literal("show", RetrogenCommands::showActive).popTop();
		// No popTop here or after "sorted", so "sorted" nests under "list" and "mod" nests under
		// "sorted". This matches the "/pregen retrogen list sorted <mod>" commands built in
		// listMods.
		retrogen.literal("list", RetrogenCommands::listAll);
		retrogen.literal("sorted", RetrogenCommands::listMods);
		retrogen.arg("mod", StringArgument.text(), RetrogenCommands::modSuggestions, RetrogenCommands::listModSelected).popTop();
		
		return retrogen.build();
	}
	
	/**
	 * Only inactive generators are suggested for "add". activateRetrogen still validates the id,
	 * because suggestions do not limit what can be typed.
	 */
	private static void inactiveSuggestions(CommandContext context, int idx, Consumer<String> arr) {
		RetrogenManager.INSTANCE.getInactiveGenerators().forEach(arr);
	}
	
	private static void activeSuggestions(CommandContext context, int idx, Consumer<String> arr) {
		RetrogenManager.INSTANCE.getActiveGenerators().forEach(arr);
	}
	
	private static void modSuggestions(CommandContext context, int idx, Consumer<String> arr) {
		RetrogenManager.INSTANCE.getKnownMods().forEach(arr);
	}
	
	/**
	 * An empty active set reports a failure and prints no header. Each active generator gets a
	 * clickable link that runs the matching remove command.
	 */
	private static void showActive(CommandContext context) {
		Set<String> locations = RetrogenManager.INSTANCE.getActiveGenerators();
		if(locations.isEmpty()) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.retrogen.error.empty"));
			return;
		}
		context.sendSuccess(TextUtil.translate("commands.chunk_pregen.retrogen.enabled", locations.size()));
		for(String location : locations) {
			context.sendSuccess(TextUtil.translate("commands.chunk_pregen.retrogen.feature", location, 
					TextUtil.translate("commands.chunk_pregen.retrogen.disable").func_150259_f().func_150255_a(createCommand(location, false))));
		}
	}
	
	private static void listAll(CommandContext context) {
		list(context, RetrogenManager.INSTANCE.getAllGenerators());
	}

	private static void listMods(CommandContext context) {
		List<String> list = RetrogenManager.INSTANCE.getKnownMods();
		// Sorts the returned list in place, so the mod order is case-insensitive.
		list.sort(String.CASE_INSENSITIVE_ORDER);
		for(String mod : list) {
			Style style = new Style().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pregen retrogen list sorted " + mod))
					.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextUtil.translate("commands.chunk_pregen.retrogen.list")));
			context.sendSuccess(TextUtil.translate("commands.chunk_pregen.retrogen.mod", 
					TextUtil.applyTextStyle(TextUtil.literalPascal(mod).func_150255_a(style), TextFormatting.GOLD)));
		}
	}
	
	private static void listModSelected(CommandContext context) {
		list(context, RetrogenManager.INSTANCE.getGeneratorsForMod(context.getArgument("mod", String.class)));
	}
	
	/**
	 * Removes active generators from the given list in place, so callers must pass a list they are
	 * willing to have modified. If the list was already empty, or every entry is active, the same
	 * "full" failure is sent.
	 */
	private static void list(CommandContext context, List<String> locations) {
		locations.removeAll(RetrogenManager.INSTANCE.getActiveGenerators());
		if(locations.isEmpty()) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.retrogen.full"));
			return;
		}
		locations.sort(String.CASE_INSENSITIVE_ORDER);
		context.sendSuccess(TextUtil.translate("commands.chunk_pregen.retrogen.disabled", locations.size()));
		for(String location : locations) {
			// Each line runs "/pregen retrogen add <id>" when clicked.
			context.sendSuccess(TextUtil.translate("commands.chunk_pregen.retrogen.feature", 
					TextUtil.applyTextStyle(TextUtil.literal(RetrogenManager.INSTANCE.getModForGenerator(location)), TextFormatting.BLUE), 
					TextUtil.applyTextStyle(TextUtil.literal(location), TextFormatting.GOLD)).func_150255_a(createCommand(location, true)));
		}
	}
	
	/**
	 * Refused while a task is running. Only validity is checked, so adding an already active
	 * generator still reaches enableGenerator.
	 */
	private static void activateRetrogen(CommandContext context) {
		if(context.isRunning()) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.retrogen.active"));
			return;
		}
		
		String value = context.getArgument("id", String.class);
		RetrogenManager handler = RetrogenManager.INSTANCE;
		if(!handler.isValidGenerator(value)) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.retrogen.invalid_type"));
			return;
		}
		handler.enableGenerator(value);
		context.sendSuccess(TextUtil.translate("commands.chunk_pregen.retrogen.add", value));
	}
	
	private static void deactivateRetrogen(CommandContext context) {
		if(context.isRunning()) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.retrogen.active"));
			return;
		}
		
		String value = context.getArgument("id", String.class);
		RetrogenManager handler = RetrogenManager.INSTANCE;
		if(!handler.isValidGenerator(value)) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.retrogen.invalid_type"));
			return;
		}
		handler.disableGenerator(value);
		context.sendSuccess(TextUtil.translate("commands.chunk_pregen.retrogen.remove", value));
	}
	
	/**
	 * The id is appended verbatim after a single space. The hover text says enable or disable to
	 * match the command.
	 */
	private static Style createCommand(String args, boolean add) {
		String s = (add ? "/pregen retrogen add " : "/pregen retrogen remove ") + args;
		return new Style().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, s)).func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
				TextUtil.translate(add ? "commands.chunk_pregen.retrogen.enable" : "commands.chunk_pregen.retrogen.disable")));
	}
	
}
