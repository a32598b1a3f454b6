/*
 * Holds one player's map permission config entry: a watching level and a set of allowed map
 * actions. createPermission builds the config schema, whose keys PlayerId, Tracking-Type and
 * Permissions must match those that the ParsedMap constructor reads and serialize writes. The
 * no-argument instance serves as the default value of that schema.
 */
package velrifen.common.map.storage;

import carbonconfiglib.api.IConfigSerializer;
import carbonconfiglib.api.ISuggestedEnum;
import carbonconfiglib.utils.ParseResult;
import carbonconfiglib.utils.ParsedCollections;
import carbonconfiglib.utils.structure.IStructuredData;
import carbonconfiglib.utils.structure.StructureCompound;

import com.mojang.util.UndashedUuid;

import java.util.EnumSet;
import java.util.UUID;

import velrifen.common.map.data.WatchingType;
import velrifen.common.utils.config.internal.PermissionRule;

public record MapPermission(UUID player, WatchingType type, EnumSet<MapPermission.MapAction> actions) {

	/**
	 * Default entry that allows EVERYTHING and every action; createPermission uses it as the
	 * default value.
	 */
	public MapPermission() {
		this(UUID.fromString("12345678-1234-4234-8234-123456789abc"), WatchingType.EVERYTHING, EnumSet.allOf(MapAction.class));
	}

	/**
	 * getOrThrow fails when a key is missing, UndashedUuid expects the 32-hex-digit form without
	 * dashes, and the action list is collected into an EnumSet, so repeated actions collapse.
	 */
	public MapPermission(ParsedCollections.ParsedMap map) {
		this(UndashedUuid.fromString(map.getOrThrow("PlayerId", String.class)), map.getOrThrow("Tracking-Type", WatchingType.class), map.getOrThrow("Permissions", ParsedCollections.ParsedList.class).collect(MapAction.class, EnumSet.noneOf(MapAction.class)));
	}

	/**
	 * Only checks that a player id is present; createPermission uses this as its validation rule.
	 */
	public boolean isValid() {
		return this.player != null;
	}

	public ParsedCollections.ParsedMap serialize() {
		ParsedCollections.ParsedMap map = new ParsedCollections.ParsedMap();
		// Written undashed so it can be parsed back by UndashedUuid.fromString
		map.put("PlayerId", UndashedUuid.toString(this.player));
		map.put("Tracking-Type", this.type);
		map.put("Permissions", new ParsedCollections.ParsedList(this.actions));

		return map;
	}

	public static IConfigSerializer<MapPermission> createPermission() {
		// Schema order is PlayerId with player suggestions, then the watching-type enum, then the
		// action list.
		StructureCompound.CompoundBuilder builder = new StructureCompound.CompoundBuilder()
				.setNewLined(true)
				.simple("PlayerId", IStructuredData.EntryDataType.STRING).addSuggestions(new PermissionRule.PlayerSuggestions()).enums("Tracking-Type", WatchingType.class).setComments("Defines the Permission how the map is allowed to be viewed").listEnum("Permissions", MapAction.class, false);

		// Arguments are the schema, the default entry, the parser, the writer and a validator that
		// rejects entries with "Not a valid Player Id".
		return IConfigSerializer.simple(builder.build(), new MapPermission(), MapPermission::new, MapPermission::serialize, v -> ParseResult.result(v.isValid(), IllegalArgumentException::new, "Not a valid Player Id"));
	}

	/**
	 * Each action carries a display name that getName returns for config suggestions.
	 */
	public static enum MapAction implements ISuggestedEnum<MapAction> {
		VIEW_MAP("View Map"),
		VIEW_OTHER_PLAYERS("Can see other Players"),
		VIEW_OFFLINE_PLAYERS("Can see offline Players"),
		VIEW_HIDDEN_PLAYERS("Can see hidden Players"),
		VIEW_PLAYER_TRAILS("Can see Player Trails"),
		VIEW_OTHER_PLAYER_TRAILS("Can view other Player Trails (Stalker Mode)"),
		REQUEST_RESCANS("Can Request Server sided Map Scans"),
		EDIT_EVENTS("Can edit events that feed Map Data"),
		DELETE_MAP_DATA("Can Delete Server Map Data"),
		ALLOW_TELEPORT("Allows the player to teleport on the map"),
		VIEW_CHUNK_LOADERS("Can View Chunk Loading Stages"),
		SYNC_CAVES("Can Receive Cave Data"),
		SYNC_SLIME_CHUNKS("Can receive Slime Chunk Data"),
		SYNC_ENTITIES("Can Receive Offline Entity Data"),
		SYNC_BLOCK_ENTITIES("Can Receive Block/Tile Entity Data"),
		SYNC_STRUCTURES("Can Receive Structure Data"),
		SYNC_TAGS("Can Receive Block Tags");

		String name;

		MapAction(String name) {
			this.name = name;
		}

		@Override
		public String getName(MapAction object) {
			return this.name;
		}

	}

}
