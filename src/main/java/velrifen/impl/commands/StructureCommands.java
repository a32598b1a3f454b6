/*
 * Builds the "structure" command tree, with a "savezone" subtree, and holds the handlers those
 * commands run. Each handler reads its arguments from the CommandContext and rejects an
 * unregistered dimension. All but the reset handler also check the structure type with
 * StructureManager.INSTANCE. Results go back through sendSuccess and errors through sendFailure.
 * Structure listing, deletion and reset work on the structure data that StructureManager holds.
 * Save zones are created, listed and removed per type and dimension, and tab completion for
 * dimensions and types also comes from StructureManager.
 */
package velrifen.impl.commands;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraftforge.common.DimensionManager;

import velrifen.base.api.TextUtil;
import velrifen.impl.commands.base.CommandBuilder;
import velrifen.impl.commands.base.CommandNode;
import velrifen.impl.commands.base.PregenCommand;
import velrifen.impl.commands.base.PregenCommands.CommandContext;
import velrifen.impl.commands.base.args.BooleanArgument;
import velrifen.impl.commands.base.args.DimensionArgument;
import velrifen.impl.commands.base.args.IntegerArgument;
import velrifen.impl.commands.base.args.PositionArgument;
import velrifen.impl.commands.base.args.StringArgument;
import velrifen.impl.commands.base.args.StructureArgument;
import velrifen.impl.misc.FilePos;
import velrifen.impl.misc.GenShape;
import velrifen.impl.misc.SaveZone;
import velrifen.impl.misc.Tuple;
import velrifen.impl.structure.MapGenStructureDataPregen;
import velrifen.impl.structure.StructureData;
import velrifen.impl.structure.StructureManager;

public class StructureCommands {

	/**
	 * Each literal chain ends with popTop() before the next literal starts. The node built from
	 * the savezone builder is attached as a child of the structure node, so save zone commands sit
	 * under "structure".
	 */
	public static CommandNode createStructureCommands() {
		CommandBuilder structure = new CommandBuilder("structure");
		
		// listStructures is attached after both dimension and type; when type is absent the
		// handler falls back to "All".
		PregenCommand listStructures = StructureCommands::listStructures;
		
		structure.literal("list")
		.arg("dimension", DimensionArgument.any(), StructureCommands::dimensionSuggestions, listStructures)
		.arg("type", StringArgument.text(), StructureCommands::structureTypeSuggestions, listStructures).popTop();
		
		// deleteStructure is attached after both position and the delete flag; without the flag
		// the handler treats delete as false.
		PregenCommand deleteStructure = StructureCommands::removeStructure;
		structure.literal("delete")
		.arg("dimension", DimensionArgument.any(), StructureCommands::dimensionSuggestions)
		.arg("type", StringArgument.text(), StructureCommands::structureTypeSuggestions)
		.arg("position", StructureArgument.structures("position"), deleteStructure)
		.arg("delete", BooleanArgument.bool(), deleteStructure).popTop();
		
		structure.literal("reset")
		.arg("dimension", DimensionArgument.any(), StructureCommands::dimensionSuggestions, StructureCommands::resetStructures).popTop();
		
		/** Savezones **/
		
		CommandBuilder savezone = new CommandBuilder("savezone");
		
		savezone.literal("list")
		.arg("dimension", DimensionArgument.any(), StructureCommands::listSaveZones).popTop();
		
		// Type, id, center and radius are chained after dimension, and only the radius argument
		// carries the handler. Radius is limited to 1 through 30000000.
		savezone.literal("create")
		.arg("dimension", DimensionArgument.any())
		.arg("type", StringArgument.text(), StructureCommands::structureTypeSuggestions)
		.arg("id", StringArgument.text())
		.arg("center", PositionArgument.blockPos())
		.arg("radius", IntegerArgument.range(1, 30000000), StructureCommands::createSaveZone).popTop();
		
		// The id argument carries removeSaveZone.
		savezone.literal("remove")
		.arg("dimension", DimensionArgument.any())
		.arg("type", StringArgument.text(), StructureCommands::structureTypeSuggestions, listStructures)
		.arg("id", StringArgument.text(), StructureCommands::removeSaveZone).popTop();
		
		CommandNode node = structure.build();
		node.addChild(savezone.build());
		
		return node;
	}

	/**
	 * context and idx are ignored; every dimension that StructureManager reports is offered.
	 */
	private static void dimensionSuggestions(CommandContext context, int idx, Consumer<String> arr) {
		StructureManager.INSTANCE.fetchDimensions(arr);
	}
	
	/**
	 * Type suggestions read the dimension already parsed into the context, so the dimension
	 * argument must come before type.
	 */
	private static void structureTypeSuggestions(CommandContext context, int idx, Consumer<String> arr) {
		StructureManager.INSTANCE.fetchTypes(context.getDimension("dimension"), arr);
	}
	
	private static void createSaveZone(CommandContext context) {
		int dimension = context.getDimension("dimension");
		String type = context.getArgumentOrDefault("type", String.class, "All");
		String id = context.getArgument("id", String.class);
		FilePos pos = context.getArgument("center", FilePos.class);
		int radius = context.getArgument("radius", Integer.class);
		
		// Checks run in order: dimension, then type, then a duplicate id. The first failure sends
		// its message and stops the handler.
		if(!DimensionManager.isDimensionRegistered(dimension)) {
			context.sendFailure(TextUtil.dimensionMissing());
			return;
		}
		if(!StructureManager.INSTANCE.validateType(dimension, type)) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.structure.type", type, TextUtil.dimension(dimension)));
			return;
		}
		// An id already used for this type and dimension is rejected rather than overwritten.
		if(StructureManager.INSTANCE.containsZone(type, dimension, id)) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.savezone.existing", id));
			return;
		}
		
		// The same radius is passed for both extents, and the zone is centred on the block
		// position's x and z.
		StructureManager.INSTANCE.createSaveZone(type, dimension, new SaveZone(id, pos.x, pos.z, radius, radius));
		context.sendSuccess(TextUtil.translate("commands.chunk_pregen.savezone.created", id));
	}
	
	private static void listSaveZones(CommandContext context) {
		int dimension = context.getDimension("dimension");
		String type = context.getArgumentOrDefault("type", String.class, "All");
		
		if(!DimensionManager.isDimensionRegistered(dimension)) {
			context.sendFailure(TextUtil.dimensionMissing());
			return;
		}
		if(!StructureManager.INSTANCE.validateType(dimension, type)) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.structure.type", type, TextUtil.dimension(dimension)));
			return;
		}
		
		// Iterates the map from getBoxes(dimension), keyed by type name. Each key sends a header
		// with its formatted zone count, then one message per zone built by createCommand.
		for(Map.Entry<String, List<SaveZone>> zones : StructureManager.INSTANCE.getBoxes(dimension).entrySet()) {
			List<SaveZone> save = zones.getValue();
			context.sendSuccess(TextUtil.translate("commands.chunk_pregen.savezone.list", 
					TextUtil.NUMBERS.format(save.size()), zones.getKey()));
			for(SaveZone zone : save) {
				context.sendSuccess(zone.createCommand(dimension, zones.getKey()));
			}
		}
	}
	
	private static void removeSaveZone(CommandContext context) {
		int dimension = context.getDimension("dimension");
		String type = context.getArgumentOrDefault("type", String.class, "All");
		String id = context.getArgument("id", String.class);
		
		if(!DimensionManager.isDimensionRegistered(dimension)) {
			context.sendFailure(TextUtil.dimensionMissing());
			return;
		}
		if(!StructureManager.INSTANCE.validateType(dimension, type)) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.structure.type", type, TextUtil.dimension(dimension)));
			return;
		}
		// removeZone returning false is reported as a missing id; nothing is removed in that case.
		if(!StructureManager.INSTANCE.removeZone(type, dimension, id)) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.savezone.missing", id));
			return;
		}
		
		context.sendSuccess(TextUtil.translate("commands.chunk_pregen.savezone.removed", id));
	}
	
	private static void listStructures(CommandContext context) {
		int dimension = context.getDimension("dimension");
		String type = context.getArgumentOrDefault("type", String.class, "All");
		
		if(!DimensionManager.isDimensionRegistered(dimension)) {
			context.sendFailure(TextUtil.dimensionMissing());
			return;
		}
		if(!StructureManager.INSTANCE.validateType(dimension, type)) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.structure.type", type, TextUtil.dimension(dimension)));
			return;
		}
		
		// Sends a header with the formatted count, then one message per structure. If nothing is
		// found, only the header with zero is sent.
		List<StructureData> data = StructureManager.INSTANCE.getStructures(dimension, type);
		context.sendSuccess(TextUtil.translate("commands.chunk_pregen.structure.found", TextUtil.NUMBERS.format(data.size())));
		for(StructureData entry : data) {
			context.sendSuccess(entry.createStructureMessage(dimension));
		}
	}
	
	private static void removeStructure(CommandContext context) {
		int dimension = context.getDimension("dimension");
		// Unlike the other handlers, type is read without a default here.
		String type = context.getArgument("type", String.class);
		FilePos pos = context.getArgument("position", FilePos.class);
		// issue defaults to false, so by default only the structure record is deleted and no area
		// task is started.
		boolean issue = context.getArgumentOrDefault("delete", Boolean.class, false);
		
		if(!DimensionManager.isDimensionRegistered(dimension)) {
			context.sendFailure(TextUtil.dimensionMissing());
			return;
		}
		if(!StructureManager.INSTANCE.validateType(dimension, type)) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.structure.type", type, TextUtil.dimension(dimension)));
			return;
		}
		
		// A null generator is reported with the same message as an invalid type.
		MapGenStructureDataPregen gen = StructureManager.INSTANCE.getStructure(dimension, type);
		if(gen == null) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.structure.type", type, TextUtil.dimension(dimension)));
			return;
		}
		// deleteStructure returns two corner positions of the structure's area, or null when no
		// structure is at pos. On null, the failure message carries pos.x and pos.z.
		Tuple<FilePos, FilePos> zone = gen.deleteStructure(pos);
		if(zone == null) {
			context.sendFailure(TextUtil.translate("commands.chunk_pregen.error.structure.missing", pos.x, pos.z));
			return;
		}
		
		context.sendSuccess(TextUtil.translate("commands.chunk_pregen.structure.deleted", pos.x, pos.z));
		
		// Only with the delete flag set does the handler queue a square area-delete task between
		// the two returned corners in this dimension.
		if(issue) {
			context.sendSuccess(TextUtil.translate("commands.chunk_pregen.structure.task"));
			// Embedding the coordinates makes the task name unique per position, e.g. pos 12, -40
			// gives "Structure_Removal_12_-40".
			context.startTask(GenShape.SQUARE.createAreaDeleteTask("Structure_Removal_" + pos.x + "_" + pos.z, zone.getFirst(), zone.getSecond(), dimension));
		}
	}
	
	private static void resetStructures(CommandContext context) {
		int dimension = context.getDimension("dimension");
		
		if(!DimensionManager.isDimensionRegistered(dimension)) {
			context.sendFailure(TextUtil.dimensionMissing());
			return;
		}
		
		// A zone named "StructureReset" is created for type "All" around 0,0 with extent 60000000,
		// twice the largest radius the create command accepts. It is removed straight after, so no
		// zone is left behind. The reset comes from whatever StructureManager does in these two
		// calls.
		StructureManager.INSTANCE.createSaveZone("All", dimension, new SaveZone("StructureReset", 0, 0, 60000000, 60000000));
		StructureManager.INSTANCE.removeZone("All", dimension, "StructureReset");
		context.sendSuccess(TextUtil.translate("commands.chunk_pregen.structure.reset"));
	}
	
}
