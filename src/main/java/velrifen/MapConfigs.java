/*
 * Declares the map feature's configuration in three groups, each built into its own config file by
 * a static init method: client map rendering, common map access and sync, and the minimap HUD
 * layout. Each init creates a handler in the "pregen" folder, adds sections and entries to the
 * config, and then registers the handler. The public static fields stay null until their init runs
 * and are read directly by other code. Common also works out each player's map tracking type and
 * allowed actions from admin status, stored per-player permissions and the public-map settings.
 * TimeMode decides between the day and night map from the level's weather and time.
 */
package velrifen;

import carbonconfiglib.CarbonConfig;
import carbonconfiglib.api.IConfigSerializer;
import carbonconfiglib.config.Config;
import carbonconfiglib.config.ConfigEntry;
import carbonconfiglib.config.ConfigHandler;
import carbonconfiglib.config.ConfigSection;
import carbonconfiglib.config.ConfigSettings;
import carbonconfiglib.config.HashSetCache;
import carbonconfiglib.config.IConfigSelector;
import carbonconfiglib.config.MappedConfig;
import carbonconfiglib.config.SyncedConfig;
import carbonconfiglib.gui.api.types.CompoundType;
import carbonconfiglib.gui.base.helpers.Align;
import carbonconfiglib.impl.entries.ColorValue;
import carbonconfiglib.impl.entries.WidgetAligner;

import com.google.common.collect.ObjectArrays;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.client.map.hud.HudRenderer;
import velrifen.client.map.hud.HudTexts;
import velrifen.client.map.utils.DrawType;
import velrifen.common.map.ServerMapManager;
import velrifen.common.map.data.WatchingType;
import velrifen.common.map.storage.MapPermission;

/**
 * Holder for the nested config groups, enums and marker type; all of its state is static, so it is
 * never instantiated.
 */
public class MapConfigs {

    
    /**
     * Client-side map settings, written to the "map-client" config. Each field is assigned once by
     * init.
     */
    public static class Client {
        
        /**
         * Assigned in init; both save methods use it, so calling either before init throws a
         * NullPointerException.
         */
        public static ConfigHandler HANDLER;
        public static ConfigEntry.BoolValue REDUCED_TEXTURE_STORAGE, UNLOAD_3D_BIOMES, UNLOAD_BIOMES;
        public static ConfigEntry.BoolValue UNLOAD_TAGS;
        public static ConfigEntry.BoolValue DRAW_CAVES, DRAW_NIGHTS;
        /**
         * The list of render modes to produce; its default holds every DrawType constant in
         * declaration order.
         */
        public static ConfigEntry.EnumList<DrawType> DRAW_MODES;
        public static ConfigEntry.EnumList<DrawType.CaveType> DRAW_CAVE_MODES;
        public static ConfigEntry.BoolValue ENABLE_MAP;
        public static ConfigEntry.EnumValue<DrawType> DRAW_MODE;
        public static ConfigEntry.EnumValue<DrawType.CaveType> CAVE_TYPE;
        public static ConfigEntry.EnumValue<TimeMode> TIME_MODE;
        public static ConfigEntry.BoolValue AUTO_IDEAL_PORTAL_LOCATION, AUTO_PORTAL_WAYPOINT;
        public static ConfigEntry.BoolValue SHOW_CHUNK_GRID , SHOW_ONLY_CHUNK_GRID, SHOW_REGION_POSITIONS;
        public static ConfigEntry.BoolValue SHOW_ENTITIES, SHOW_ENTITY_DIRECTIONS, SHOW_UNLOADED_ENTITIES, SHOW_SIMILAR_Y, LIVE_ENTITIES, SHOW_PETS, ENTITY_ICONS;
        public static ConfigEntry.BoolValue SHOW_STRUCTURES, HIDE_STRUCTURE_SPAM;
        public static ConfigEntry.BoolValue SHOW_PLAYERS, SHOW_PLAYER_DIRECTIONS, SHOW_OTHER_PLAYERS, SHOW_PLAYER_NAMES;
        public static ConfigEntry.BoolValue SHOW_WAYPOINTS, SHOW_WAYPOINT_NAMES, SHOW_LARGE_WAYPOINTS;
        
        /**
         * The handler is created from the config before any section is added, and the entries
         * still land in that same config object. register is called only after every entry exists.
         */
        public static void init() {
            Config config = new Config("map-client");
            HANDLER = CarbonConfig.CONFIGS.createConfig(config, ConfigSettings.withFolder("pregen"));

            ConfigSection renderer = config.add("renderer");
            DRAW_CAVES = renderer.addBool("draw-cave-slices", true, "Defines if Cave Slices are drawn or not", "Cave Slices eat a ton of Storage as there are a ton of them");
            DRAW_NIGHTS = renderer.addBool("draw-nights", true, "Defines if night maps are drawn as well");
            // values() returns a new array on each call, so wrapping it without copying gives this
            // default its own backing array.
            DRAW_MODES = renderer.addEnumList("draw-modes", ObjectArrayList.wrap(DrawType.values()), DrawType.class, "Defines which modes are drawn");
            DRAW_CAVE_MODES = renderer.addEnumList("draw-cave-modes", ObjectArrayList.wrap(DrawType.CaveType.values()), DrawType.CaveType.class, "Defines which cave modes are drawn");

            ConfigSection liveMap = config.add("live-map");
            ENABLE_MAP = liveMap.addBool("enable-map", true, "Defines if the Map is enabled on the client side", "This allows you to disable the Map even if the server owner enabled it");
            DRAW_MODE = liveMap.addEnum("draw-mode", DrawType.BLOCK, DrawType.class, "Defines the default map type that should be used on load and automap");
            CAVE_TYPE = liveMap.addEnum("cave-mode", DrawType.CaveType.BLOCK, DrawType.CaveType.class, "Defines the default cave type that should be used in automap");
            // ALWAYS_DAY makes TimeMode.isDay return true whatever the level's time or weather.
            // The minimap's own time mode defaults to AUTO instead.
            TIME_MODE = liveMap.addEnum("time-mode", TimeMode.ALWAYS_DAY, TimeMode.class, "Defines the default time mode for automap");

            ConfigSection features = config.add("features");
            AUTO_IDEAL_PORTAL_LOCATION = features.addBool("create-ideal-homeportal-location", true, "Defines if whenever the player generates a new portal that it automatically creates a \"Ideal Location\" Waypoint for Portal Syncup");
            AUTO_PORTAL_WAYPOINT = features.addBool("auto-portal-waypoint", true, "Defines if whenever the player generates a new portal that it automatically creates a Waypoint so it can be found more easily");

            // grid and the sections after it are subsections of live-map rather than top-level
            // sections, so their keys nest under live-map in the file.
            ConfigSection grid = liveMap.addSubSection("grid");
            SHOW_CHUNK_GRID = grid.addBool("show-chunk-grid", true, "Decides if the Chunk Grid is shown");
            SHOW_ONLY_CHUNK_GRID = grid.addBool("only-show-chunkgrid", false, "Changes the map view that it only shows the chunkgrid instead of swapping to the region grid if zoomed far enough out");
            SHOW_REGION_POSITIONS = grid.addBool("show-grid-numbers", true, "Shows the Position numbers on the Region Grid");

            ConfigSection entities = liveMap.addSubSection("entities");
            SHOW_ENTITIES = entities.addBool("show-entities", true, "Defines if entities should be shown on the map");
            SHOW_ENTITY_DIRECTIONS = entities.addBool("show-entity-directions", false, "Defines if entity directions should be shown");
            SHOW_UNLOADED_ENTITIES = entities.addBool("show-unloaded-entities", true, "Defines if unloaded Entities should be shown");
            SHOW_SIMILAR_Y = entities.addBool("only-show-similar-y", true, "Only shows Entities within 16 blocks of the same y level as the player");
            LIVE_ENTITIES = entities.addBool("live-entities", true, "Defines if entities are drawn live or the server data is used instead"
                , "Note: If the Server bans entity rendering then this doesn't work");
            SHOW_PETS = entities.addBool("show-pets", true, "Defines if your pets should be displayed on the map");
            ENTITY_ICONS = entities.addBool("entity-icons", true, "Defines if entities drawn use their icons instead of generic icons");

            ConfigSection structures = liveMap.addSubSection("structures");
            SHOW_STRUCTURES = structures.addBool("show-structures", true, "Defines if structures should be displayed");
            HIDE_STRUCTURE_SPAM = structures.addBool("hide-structure-spam", true, "Defines if structures that are spammed should be hidden."
                , "Normally Structures are added like once or twice per region file. Spammy ones are much more frequent."
                , "This config simply hides them."
                , "Known Structures that will be hidden: Mineshafts and fossils");

            ConfigSection players = liveMap.addSubSection("players");
            SHOW_PLAYERS = players.addBool("show-players", true, "Defines if players should be shown");
            SHOW_PLAYER_DIRECTIONS = players.addBool("show-player-directions", true, "Defines if the direction the player is facing is shown");
            SHOW_OTHER_PLAYERS = players.addBool("show-other-players", true, "Defines if other players should be shown");
            SHOW_PLAYER_NAMES = players.addBool("show-player-names", true, "Defines if player names are shown as well");

            ConfigSection waypoints = liveMap.addSubSection("waypoints");
            SHOW_WAYPOINTS = waypoints.addBool("show-waypoints", true, "Defines if waypoints should be shown on the map");
            SHOW_WAYPOINT_NAMES = waypoints.addBool("show-waypoint-names", true, "Defines if the waypoint names should be shown on the map");
            SHOW_LARGE_WAYPOINTS = waypoints.addBool("large-waypoints", true, "Defines if waypoints should be large on the map and not small");

            // setComment returns the section itself, which is why the result can be kept in a
            // variable and used for the entries below.
            ConfigSection optimizations = config.add("optimization").setComment("This section is for optimizing the map at the cost of functionality", "Idea being that the map is exceeding the possible ram provided", "All entries reduce ram at the cost of something");
            // Every optimization flag defaults to false, so all features stay available unless the
            // user opts in.
            REDUCED_TEXTURE_STORAGE = optimizations.addBool("reduced-textures", false
                , "Reduces the amount of textures ready for uploading per dimension to 1."
                , "Normally 72 textures in lowest LOD stay ready to used"
                , "Upside: 284kb Reduction per 512x512 blocks (16k x 16k blocks => ~284MB, 32k x 32k blocks => ~1.1GB)"
                , "Downside: Swapping textures have to load now a lot slower than instant"
                , "Note: This math only applies to 1 dimension."
                , "Multiple Dimensions multiply this memory reduction");
            UNLOAD_3D_BIOMES = optimizations.addBool("unload-3d-biomes", false
                , "Discards the 3D Biome Cache from ram to reduce memory usage"
                , "Upside: 74kb Reduction per 512x512 blocks (16k x 16k blocks => ~75MB, 32k x 32k blocks => ~302MB)"
                , "Downside: The 3D Biome picker overlay is no longer working as it requires the cache"
                , "Note: This math only applies to 1 dimension."
                , "Multiple Dimensions multiply this memory reduction");
            UNLOAD_BIOMES = optimizations.addBool("unload-biomes", false
                , "Discards the Biome Cache from ram to reduce memory usage"
                , "Upside: 74kb Reduction per 512x512 blocks (16k x 16k blocks => ~75MB, 32k x 32k blocks => ~302MB)"
                , "Downside: The Biome picker overlay is no longer working as it requires the cache"
                , "Note: This math only applies to 1 dimension."
                , "Multiple Dimensions multiply this memory reduction");
            UNLOAD_TAGS = optimizations.addBool("unload-tags", false
                , "Discards the Block Tag Cache from ram to reduce memory usage"
                , "Downside: The Block Tag statistics of the map are no longer working as they require the cache");

            // Registration comes last, after every entry has been added to the config.
            HANDLER.register();
        }
        
        /**
         * Builds a callback for a boolean entry. Each call stores the new value and then writes
         * the whole client config, so toggling a value persists it at once.
         */
        public static Consumer<Boolean> save(ConfigEntry.BoolValue value) {
            return newValue -> {
                value.set(newValue);
                HANDLER.save();
            };
        }
        
        public static void save() {
            HANDLER.save();
        }
        
    }
    
    /**
     * Common map settings in the "map-common" config. It holds the server switches, per-player
     * permissions, the public-map defaults, client-synced per-player preferences and the ignored
     * block event list.
     */
    public static class Common {
        
        public static ConfigHandler HANDLER;
        
        /**
         * The common enable-map switch is off by default, unlike the client entry with the same
         * key.
         */
        public static ConfigEntry.BoolValue ENABLE_MAP, NOTIFY_USER;
        /**
         * setClientSynced makes this a per-player value. It is read with a player UUID, as
         * PLAYER_MAP_TRACKING is in getType.
         */
        public static SyncedConfig<ConfigEntry.BoolValue> HIDE_FROM_NON_ADMINS;
        public static SyncedConfig<ConfigEntry.EnumValue<WatchingType>> PLAYER_MAP_TRACKING;
        /**
         * Looked up by player UUID. A null result means the player has no stored permission and
         * falls back to the public-map settings.
         */
        public static MappedConfig<UUID, MapPermission> MAP_PERMISSIONS;
        public static ConfigEntry.BoolValue TRACK_PLAYER_MOVEMENT;
        public static ConfigEntry.ArrayValue INVALID_BLOCK_EVENTS_LIST;
        public static HashSetCache<String> INVALID_BLOCK_EVENTS;
        public static ConfigEntry.BoolValue PUBLIC_MAP, SYNC_OFFLINE_DATA, SYNC_CAVE_DATA, SYNC_SLIME_DATA;
        public static ConfigEntry.EnumValue<WatchingType> PUBLIC_MAP_TRACKING;
        
        /**
         * HANDLER must be assigned before the player-permission entry is added, because its mapped
         * config is bound to that handler.
         */
        public static void init() {
            Config config = new Config("map-common");
            HANDLER = CarbonConfig.CONFIGS.createConfig(config, ConfigSettings.withFolder("pregen"));

            ConfigSection general = config.add("general");
            ENABLE_MAP = general.addBool("enable-map", false, "Defines if the map is enabled or not");
            NOTIFY_USER = general.addBool("notify-user", true, "Defines if the players should be notified that the map feature exists. This is going to be updated automatically if needed");
            TRACK_PLAYER_MOVEMENT = general.addBool("enable-player-tracking", false, "Defines if player tracking is enabled."
                                                   , "This is disabled by default as it keeps track of the players movement for a LONG Time"
                                                   , "By My estimation, depending on how much the player teleports it will track between 4 hours and 30 days of movement"
                                                   , "Ram Usage will be at most 1MB per player"
                                                   , "The Alternative name for this feature is Stalker Mode");
            // Each parsed MapPermission is keyed by its own player() value and stored unchanged
            // (identity). The default list is empty, so no player has a stored permission until
            // one is configured.
            MAP_PERMISSIONS = general.addParsedArray("player-permission", new ObjectArrayList<>(), MapPermission.createPermission(), "Defines the permission for the Maps. Which players can access what").createdMappedConfig(HANDLER, MapPermission::player, Function.identity());

            ConfigSection publicMap = general.addSubSection("public-map").setComment("Defines the settings what permissions are granted to any user who logs into the server", "player-permissions setting allows to override that. But these settings are all features that non admins could have access to");
            PUBLIC_MAP = publicMap.addBool("enable", false, "Defines if the Public Map mode is enabled.", "This Setting decides if all other settings are ignored or not");
            SYNC_OFFLINE_DATA = publicMap.addBool("sync-offline-data", true, "Defines if the players can see unloaded entities/blockEntities/structures");
            SYNC_CAVE_DATA = publicMap.addBool("sync-cave-data", true, "Defines if the players can see cave data as well or if simply a top down mode is used");
            SYNC_SLIME_DATA = publicMap.addBool("sync-slimechunk-data", false, "Defines if the slime chunk data is synchronized as well");
            // Used only for players without a stored permission, and only while PUBLIC_MAP is
            // true; otherwise getType uses NOTHING.
            PUBLIC_MAP_TRACKING = publicMap.addEnum("public-tracking-mode", WatchingType.ONLY_WATCHED, WatchingType.class
                                                  , "Defines which map tracking mode is used"
                                                  , "NOTHING => Players will receive nothing, if the public map is disabled this is the go to unless you are an admin"
                                                  , "ONLY_SELF => Players will receive only the chunk they stand in."
                                                  , "ONLY_WATCHED => Players will receive the data they would receive in the normal gameplay as well"
                                                  , "EVERYTHING => Players will receive the entire map upon login and get automatic updates as the world changes");

            ConfigSection userSettings = config.add("user-settings");
            HIDE_FROM_NON_ADMINS = userSettings.addBool("hide-from-non-admins", false, "Defines if normal players can see you on their maps if they have access to it").setClientSynced();
            // Holds each player's own requested tracking type. getType returns it as-is for admins
            // and the singleplayer owner, and passes it to WatchingType.validate for everyone
            // else.
            PLAYER_MAP_TRACKING = userSettings.addEnum("tracking-type", WatchingType.EVERYTHING, WatchingType.class,
                "Defines how the Player wants to track the map.",
                "Though the server has the final say in terms of how much can be tracked users still get some control",
                "For example, if the server says: You get everything, but the Player only wants chunks they can view then the player gets the right to downgrade their sync",
                "For the opposite the server would get the final say."
            ).setClientSynced();

            ConfigSection optimziation = config.add("optimizations").setComment("Defines Configurable Optimizations for the map");
            // The assignment inside the argument keeps the raw array entry in
            // INVALID_BLOCK_EVENTS_LIST while the cache is built over that same entry. handleEntry
            // edits the list and reads the cache, so both must refer to one entry. Canonical names
            // write nested classes with dots, for example "...CropGrowEvent.Pre" rather
            // than "$".
            INVALID_BLOCK_EVENTS = HashSetCache.create(INVALID_BLOCK_EVENTS_LIST = optimziation.addArray("invalid-block-events", new String[] {
                CropGrowEvent.Pre.class.getCanonicalName(),
                CropGrowEvent.Post.class.getCanonicalName(),
                BlockEvent.NeighborNotifyEvent.class.getCanonicalName(),
                PistonEvent.Pre.class.getCanonicalName()
            }, "Defines the list of ignored BlockEvents that ChunkPregen may receive through its eventlistener.",
                "This is done to prevent overload of clients and to receive updates so much that their CPU gets maxed out.",
                "These entries are the Canonical Names of the classes for better support.")
                                ,HANDLER);

            // Registration happens before the loaded listener is attached. The listener then hands
            // every later load of this config to ServerMapManager.
            HANDLER.register();
            HANDLER.addLoadedListener(ServerMapManager.INSTANCE::onConfigsChanged);
        }


        /**
         * Adds or removes a class's canonical name in the ignored event list and saves only when
         * the list changes. It exits early when the cache already matches the request. For
         * example, add=true with the name present gives true == true and returns, and add=false
         * with the name absent gives false == false and returns.
         */
        public static void handleEntry(Class<?> clz, boolean add) {
            if(INVALID_BLOCK_EVENTS.contains(clz.getCanonicalName()) == add)
                return;
            // Adding builds a new array one longer than the old one, with the name appended at the
            // end.
            if(add)
                INVALID_BLOCK_EVENTS_LIST.set(ObjectArrays.concat(INVALID_BLOCK_EVENTS_LIST.get(), clz.getCanonicalName()));
            else {
                // The stored array is copied into a growable list so an element can be removed.
                List<String> entry = new ObjectArrayList<>(INVALID_BLOCK_EVENTS_LIST.get());
                // Removes only the first matching name. If no name matched, nothing is written and
                // the config is not saved.
                if(!entry.remove(clz.getCanonicalName()))
                    return;
                INVALID_BLOCK_EVENTS_LIST.set(entry.toArray(String[]::new));
            }
            HANDLER.save();
        }

        /**
         * Admins at permission level 4 and the singleplayer owner get exactly the tracking type
         * they chose. Everyone else has their choice checked against a server-side cap.
         */
        public static WatchingType getType(Player player) {
            if(player.hasPermissions(4) || isSinglePlayer(player))
                return PLAYER_MAP_TRACKING.get(player.getUUID()).get();
            MapPermission permissions = MAP_PERMISSIONS.get(player.getUUID());
            // The cap is the stored permission's type when one exists. Otherwise it is the public
            // tracking mode if the public map is on, and NOTHING if it is off. For example, a
            // player with no entry on a server whose public map is disabled is checked against
            // NOTHING.
            WatchingType server = permissions != null ? permissions.type() : (PUBLIC_MAP.get() ? PUBLIC_MAP_TRACKING.get() : WatchingType.NOTHING);
            return WatchingType.validate(server, PLAYER_MAP_TRACKING.get(player.getUUID()).get());
        }

        /**
         * Builds a new set on each call from the public-map flags. For example, with the public
         * map on, offline sync on, cave sync on and slime sync off, the result holds the three
         * view actions, the three entity, block entity and structure sync actions, and SYNC_CAVES:
         * seven actions.
         */
        private static EnumSet<MapPermission.MapAction> getPublicActions() {
            // With the public map disabled, none of the sync flags matter and the set is empty.
            if(!PUBLIC_MAP.get())
                return EnumSet.noneOf(MapPermission.MapAction.class);
            EnumSet<MapPermission.MapAction> actions = EnumSet.noneOf(MapPermission.MapAction.class);
            actions.addAll(Arrays.asList(MapPermission.MapAction.VIEW_MAP, MapPermission.MapAction.VIEW_OTHER_PLAYERS, MapPermission.MapAction.VIEW_PLAYER_TRAILS));
            if(SYNC_OFFLINE_DATA.get())
                actions.addAll(Arrays.asList(MapPermission.MapAction.SYNC_ENTITIES, MapPermission.MapAction.SYNC_BLOCK_ENTITIES, MapPermission.MapAction.SYNC_STRUCTURES));
            if(SYNC_CAVE_DATA.get())
                actions.addAll(Arrays.asList(MapPermission.MapAction.SYNC_CAVES));
            if(SYNC_SLIME_DATA.get())
                actions.addAll(Arrays.asList(MapPermission.MapAction.SYNC_SLIME_CHUNKS));
            return actions;
        }

        /**
         * Returns a new list on each call, so callers may change it. Admins and the singleplayer
         * owner get every MapAction in declaration order.
         */
        public static List<MapPermission.MapAction> getPermissions(Player player) {
            if(player.hasPermissions(4) || isSinglePlayer(player))
                return ObjectArrayList.wrap(MapPermission.MapAction.values());
            MapPermission permissions = MAP_PERMISSIONS.get(player.getUUID());
            // A stored permission replaces the public actions entirely rather than adding to them,
            // even when the public settings would grant more.
            return permissions == null ? new ObjectArrayList<>(getPublicActions()) : new ObjectArrayList<>(permissions.actions());
        }

        /**
         * Applies the same three-way decision as getPermissions but tests a single action without
         * building a list.
         */
        public static boolean hasPermission(Player player, MapPermission.MapAction actions) {
            if(player.hasPermissions(4) || isSinglePlayer(player))
                return true;
            MapPermission permissions = MAP_PERMISSIONS.get(player.getUUID());
            // Players without a stored permission are checked against a newly built public action
            // set on each call.
            if(permissions == null)
                return getPublicActions().contains(actions);
            return permissions.actions().contains(actions);
        }

        /**
         * True only for the owner of a singleplayer server. It is false on a dedicated server, and
         * also false when no current server is available.
         */
        private static boolean isSinglePlayer(Player player) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if(server != null && server.isSingleplayer()) {
                return server.isSingleplayerOwner(player.getGameProfile());
            }
            return false;
        }
        
    }
    
    
    /**
     * Minimap HUD settings in the "minimap" config, covering overlay placement, map size and
     * shape, colors, and what gets drawn.
     */
    public static class MiniMapClient {
        
        public static ConfigHandler HANDLER;
        public static ConfigEntry.BoolValue ENABLED;
        
        public static ConfigEntry.ArrayValue OVERLAYS;
        
        /**
         * Created in init and used again by registerOverlay. registerOverlay must therefore run
         * after init, or it passes a null serializer.
         */
        private static IConfigSerializer<WidgetAligner> SERIALZER;
        public static ConfigEntry.ParsedValue<WidgetAligner> ALIGNER;
        public static ConfigEntry.IntValue MAP_WIDTH, MAP_HEIGHT;
        public static ConfigEntry.EnumValue<MapShape> MAP_SHAPE;
        public static ConfigEntry.EnumValue<DrawType> DRAW_TYPE;
        public static ConfigEntry.EnumValue<DrawType.CaveType> CAVE_TYPE;
        public static ConfigEntry.EnumValue<TimeMode> TIME_MODE;
        public static ConfigEntry.DoubleValue MAP_ZOOM;
        public static ConfigEntry.BoolValue ROTATE_MAP;
        public static ColorValue MAP_BORDER_COLOR, MAP_DIRECTION_COLOR;
        public static ConfigEntry.StringValue TIME_FORMAT;
        
        public static ConfigEntry.BoolValue DRAW_ENTITIES, DRAW_ROTATION;
        public static ConfigEntry.DoubleValue ENTITY_SIZE;
        public static ConfigEntry.BoolValue DRAW_ICONS;
        public static ConfigEntry.BoolValue DRAW_PETS;

        public static ConfigEntry.BoolValue DRAW_GRID;
        public static ConfigEntry.DoubleValue GRID_SCALE;
        public static ColorValue GRID_COLOR;
        
        public static ConfigEntry.BoolValue DRAW_REGION_GRID;
        public static ConfigEntry.DoubleValue REGION_GRID_SCALE;
        public static ColorValue REGION_GRID_COLOR;
        
        public static ConfigEntry.BoolValue DRAW_PLAYERS, DRAW_OTHER_PLAYERS;
        public static ConfigEntry.DoubleValue PLAYER_SCALE;
        
        public static ConfigEntry.BoolValue DRAW_WAYPOINTS;
        public static ConfigEntry.DoubleValue WAYPOINT_SCALE;
        
        public static void init() {
            Config config = new Config("minimap");
            HANDLER = CarbonConfig.CONFIGS.createConfig(config, ConfigSettings.withFolder("pregen"));
            
            ConfigSection general = config.add("general");
            ENABLED = general.addBool("enabled", true, "If the MiniMap Overlay should be enabled");
            // MapLinker.class serves as the key type for this aligner's serializer.
            // registerOverlay registers the widget under the same class.
            SERIALZER = WidgetAligner.create(MapLinker.class, true);
            ALIGNER = general.addParsed("overlay", new WidgetAligner(Align.END, Align.START, -0.002F, 0.002F, 0.5F), SERIALZER, "Defines the alignment/scale/offset of the MiniMap Widget");
            // The cast restores the StringValue type after setSelection. The selection limits
            // choices to the formats listed in HudTexts.
            TIME_FORMAT = (ConfigEntry.StringValue)general.addString("system-time-format", "HH:mm:ss", "Defines the time format for rendering System time").setSelection(IConfigSelector.simple(HudTexts.VALID_TIME_FORMATS));
            // The key contains spaces, unlike the hyphenated keys elsewhere. The allowed values
            // and suggestions both come from HudRenderer.INSTANCE, which therefore has to be
            // usable when init runs. The default shows four overlays.
            OVERLAYS = (ConfigEntry.ArrayValue)general.addArray("Displayed Overlays", new String[] { "gametime", "map", "position", "biome" }, "Defines which overlays are shown").setSelection(IConfigSelector.array(HudRenderer.INSTANCE.getKnownTypes())).addSuggestionProvider(HudRenderer.INSTANCE::provideSuggestions);
            
            ConfigSection map = config.add("map");
            // Width and height are each limited to 50 through 1000, and both default to 150.
            MAP_WIDTH = map.addInt("width", 150, "The widht of the Map").setRange(50, 1000);
            MAP_HEIGHT = map.addInt("height", 150, "The height of the Map").setRange(50, 1000);
            MAP_SHAPE = map.addEnum("map-shape", MapShape.CIRCLE, MapShape.class, "Defines the shape of the Map");
            MAP_ZOOM = map.addDouble("map-zoom", 1.0D, "Defines the Zoom Level of the Map").setRange(0.25D, 4D);
            ROTATE_MAP = map.addBool("map-rotation", false, "Defines if the Map should rotate based on the Players Rotation or always head towards North"
                    , "Only works with the Circle Shape");
            MAP_BORDER_COLOR = new ColorValue("border-color", -7829368, true, "Defines the Border Color of the Map");
            // The field is reassigned to the value returned by map.add, so it holds whatever
            // instance the section keeps. The direction color below follows the same pattern with
            // the same default.
            MAP_BORDER_COLOR = map.add(MAP_BORDER_COLOR);
            MAP_DIRECTION_COLOR = new ColorValue("direction-circle-color", -7829368, true, "Defines the color of the direction circles");
            MAP_DIRECTION_COLOR = map.add(MAP_DIRECTION_COLOR);
            DRAW_TYPE = map.addEnum("draw-type", DrawType.BLOCK, DrawType.class, "Defines which Draw Type should be used for the hud by default");
            CAVE_TYPE = map.addEnum("cave-type", DrawType.CaveType.BLOCK, DrawType.CaveType.class, "Defines which Cave Type should be used for the hud by default");
            TIME_MODE = map.addEnum("time-type", TimeMode.AUTO, TimeMode.class, "Defines how the hud should display time");

            ConfigSection grid = config.add("grid");
            DRAW_GRID = grid.addBool("draw-chunk-grid", true, "If the Chunk Grid should be drawn");
            GRID_SCALE = grid.addDouble("grid-scale", 1, "How thick each line is. The number represents blocks").setRange(0.25D, 4D);
            // The chunk grid and region grid colors share the same default. Each gets the simple
            // color suggestions right after it is added.
            GRID_COLOR = grid.add(new ColorValue("grid_color", 0x76000000, true, "Defines the Color of the Chunk Grid. RGBA"));
            GRID_COLOR.addSimpleColorSuggestions();
            
            DRAW_REGION_GRID = grid.addBool("draw-region-grid", false, "If the Region Grid should be drawn");
            REGION_GRID_SCALE = grid.addDouble("region-grid-scale", 1, "How thick each line is. The number represents blocks").setRange(0.25D, 4D);
            REGION_GRID_COLOR = grid.add(new ColorValue("region-grid-color", 0x76000000, true, "Defines the Color of the Region Grid, RGBA"));
            REGION_GRID_COLOR.addSimpleColorSuggestions();

            ConfigSection waypoints = config.add("waypoints");
            // Keys such as "enabled" and "scale" recur in the waypoints, players and entities
            // sections and stay distinct only because they sit in different sections.
            DRAW_WAYPOINTS = waypoints.addBool("enabled", true, "If waypoints should be drawn");
            WAYPOINT_SCALE = waypoints.addDouble("scale", 0.5D, "The scale of waypoints").setRange(0.1D, 10D);
            
            ConfigSection players = config.add("players");
            DRAW_PLAYERS = players.addBool("enabled", true, "If players should be displayed on the Map");
            DRAW_OTHER_PLAYERS = players.addBool("draw_other_players", true, "If other players should be rendered as well");
            PLAYER_SCALE = players.addDouble("scale", 0.5D, "The scale of the drawn Players").setRange(0.1D, 10D);
            
            ConfigSection entities = config.add("entities");
            DRAW_ENTITIES = entities.addBool("enabled", true, "If entities should be drawn on the Map");
            DRAW_ROTATION = entities.addBool("draw_rotation", true, "If the Rotation arrow should be drawn");
            ENTITY_SIZE = entities.addDouble("scale", 0.5D, "The scale of Entities").setRange(0.1D, 10D);
            DRAW_ICONS = entities.addBool("draw_icons", true, "If Entity icons should be used when present");
            DRAW_PETS = entities.addBool("draw_pets", true, "Shows pets on the map");
            
            HANDLER.register();
        }
        
        /**
         * Client-only registration that links MapLinker to the HUD map overlay and the serializer
         * built in init.
         */
        @OnlyIn(Dist.CLIENT)
        public static void registerOverlay() {
            CompoundType.registerWidgetAligner(MapLinker.class, new HudRenderer.MapOverlay(), SERIALZER);
        }
        
    }
    
    /**
     * ROTATE_MAP's description says rotation only takes effect with CIRCLE.
     */
    public enum MapShape {
        CIRCLE, SQUARE
    }

    
    /**
     * An empty marker class. It is used only as the key type given to WidgetAligner.create and
     * CompoundType.registerWidgetAligner.
     */
    public static class MapLinker {}
    
    /**
     * Chooses whether the day or night map is shown.
     */
    public enum TimeMode {
        ALWAYS_DAY, ALWAYS_NIGHT, AUTO;

        /**
         * && binds tighter than ||, so ALWAYS_DAY is always day, ALWAYS_NIGHT is never day, and
         * only AUTO asks the level.
         */
        public boolean isDay(Level level) {
            return this == ALWAYS_DAY || this == AUTO && isActuallyDay(level);
        }

        // Sky darkness from rain, thunder and time of day; values below 4 count as day
        private boolean isActuallyDay(Level level) {
            // Dimensions with fixed time always count as night here, so AUTO shows the night map
            // there.
            if(level.dimensionType().hasFixedTime()) {
                return false;
            } else {
                // Full rain scales brightness by 1 - 5/16 = 0.6875, and clear weather leaves it at
                // 1.0. The thunder factor below uses the same formula.
                double rain = 1.0D - level.getRainLevel(1.0F) * 5.0F / 16.0D;
                double thunder = 1.0D - level.getThunderLevel(1.0F) * 5.0F / 16.0D;
                // The celestial angle is scaled to a full turn and its cosine clamped to ±0.25.
                // Noon gives cos 1, so daylight = 0.5 + 0.5 = 1.0. Midnight gives cos -1, so daylight = 0.0.
                double daylight = 0.5D + 2.0D * Mth.clamp(Mth.cos(level.getTimeOfDay(1.0F) * ((float)Math.PI * 2F)), -0.25D, 0.25D);
                // Day holds when daylight × rain × thunder exceeds 7/11, about 0.636. At noon with
                // full rain: 1 × 0.6875 × 1 gives (0.3125 × 11) = 3.44, which truncates to 3, so
                // it is day. With thunder as well: 0.6875² ≈ 0.473 gives 5.80, which truncates to
                // 5, so it is night.
                return (int)((1.0D - daylight * rain * thunder) * 11.0D) < 4;
            }
        }
    }
    
}
