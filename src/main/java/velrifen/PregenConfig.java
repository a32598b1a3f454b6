/*
 * Holds the mod's settings as one singleton built with the Carbon Config library. init must run
 * before any entry is read, since the entry fields stay null until then: it builds a "base" config
 * with a common section (commands, generator, deleter, tweaks, customization) and a client
 * section, registers it through a handler stored in the "pregen" folder, and then lets plugins
 * load. Two entries also get mapped views, one keyed by dimension and one by player. storeSpeed
 * rewrites the remembered per-dimension pregen speed and saves at once, and registerOverlay ties
 * the two overlay settings to their renderers on the client.
 */
package velrifen;

import carbonconfiglib.CarbonConfig;
import carbonconfiglib.config.Config;
import carbonconfiglib.config.ConfigEntry;
import carbonconfiglib.config.ConfigHandler;
import carbonconfiglib.config.ConfigSection;
import carbonconfiglib.config.ConfigSettings;
import carbonconfiglib.config.MappedConfig;
import carbonconfiglib.gui.api.types.CompoundType;
import carbonconfiglib.gui.base.helpers.Align;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;

import velrifen.client.ProcessorRenderer;
import velrifen.client.TrackerRenderer;
import velrifen.common.generator.ChunkLogger;
import velrifen.common.utils.config.internal.PermissionRule;
import velrifen.common.utils.config.internal.PregenOverlay;
import velrifen.common.utils.config.internal.SpeedEntry;
import velrifen.common.utils.misc.Lod;
import velrifen.common.utils.plugins.IPlugin;

public class PregenConfig {

    /**
     * Created eagerly; the private constructor leaves every entry null, so init has to run before
     * any field below is read.
     */
    public static final PregenConfig INSTANCE = new PregenConfig();

    /**
     * Created in init before the mapped configs are built, since createdMappedConfig needs it;
     * getHandler returns null until then.
     */
    ConfigHandler handler;

    public ConfigEntry.IntValue threadingRule;
    public ConfigEntry.IntValue playerLimit;
    public ConfigEntry.IntValue deletionTimeLimit;
    public ConfigEntry.BoolValue aggressiveScheduler;
    public ConfigEntry.BoolValue threadScheduler;
    public ConfigEntry.BoolValue autoRestart;
    public ConfigEntry.BoolValue disableDiskProtection;
    public ConfigEntry.BoolValue disableWatchDogOverride;
    public ConfigEntry.BoolValue disableMemoryLeakFix;
    public ConfigEntry.BoolValue advancedArguments;
    public ConfigEntry.BoolValue showDockerWarning;
    public ConfigEntry.BoolValue enableLoginWarning;
    public ConfigEntry.BoolValue enableMemoryProtector;
    public ConfigEntry.IntValue requiredFreeMemory;
    public ConfigEntry.IntValue poiLimit;
    public MappedConfig<UUID, PermissionRule> permissionRules;
    public ConfigEntry.ParsedArray<SpeedEntry> speedConfig;
    public MappedConfig<ResourceKey<Level>, SpeedEntry> mappedSpeedConfig;
    public ConfigEntry.EnumList<ChunkLogger> loggerOrder;
    public ConfigEntry.BoolValue forceServerTranslation;

    /**
     * Created with the object but configured only in init through their own subsections;
     * registerOverlay later reads their serializers.
     */
    public PregenOverlay pregenOverlay = new PregenOverlay();
    public PregenOverlay trackerOverlay = new PregenOverlay();
    public ConfigEntry.StringValue detailDimension;
    public ConfigEntry.EnumValue<Lod> miniMapLod;
    public ConfigEntry.BoolValue previewInfo;
    public ConfigEntry.IntValue tooltipDelay;

    private PregenConfig() {

    }

    public void init() {
        // One config named "base" holds two top-level sections, common and client;
        // ConfigSettings.withFolder places it in the "pregen" folder.
        Config config = new Config("base");

        handler = CarbonConfig.CONFIGS.createConfig(config, ConfigSettings.withFolder("pregen"));

        ConfigSection common = config.add("common");

        ConfigSection commands = common.addSubSection("commands");
        // Defaults to true on a client and false on a dedicated server, matching the registration
        // condition in ChunkVelrifen.onLoaded.
        this.advancedArguments = commands.addBool("advanced-commands", FMLEnvironment.dist.isClient(), "Defines if better command arguments should be used that support Autocompletion better.", "When enabled it requires the mod to be installed on the client too");

        ConfigSection gen = common.addSubSection("generator");
        // setRange limits the value to 0 through 5 inclusive; the default is 3.
        this.threadingRule = gen.addInt("threading-rule", 3, "Defines how many dimensions can be generated based on how many threads the CPU has.", "This is done due to how many threads mc takes, on average 6-8 can be required", "0: 1 Dimension generator no matter the CPU threads", "1>=: 1 Dimension per 10 - (configValue*2) the CPU threads").setRange(0, 5);
        this.aggressiveScheduler = gen.addBool("agressive-task-scheduler", true, "Defines if Chunk Pregenerators new Aggressive Task Scheduler should be activated",
                "This Task Scheduler changes minecraft worldgen Task Scheduler very minimally (2 lines of code)",
                "This has the effect that Worldgen runs roughly 5-10x faster during testing",
                "It should be Compatible with all mods but just in case this config settings exists",
                "This Task Scheduler isn't good for normal gameplay but perfect for pregen, thats why its only actively in use when pregen is running",
                "THIS SCHEDULER IS ONLY ACTIVE DURING PREGEN. OTHERWISE VANILLA BEHAVIOR IS AT PLAY WITH 0 MODIFICATIONS");

        this.threadScheduler = gen.addBool("advanced-thread-scheduler", false, "Defines if the Terrain & Post processing step should be split from each other.", "This is done because Terrain gen is usually (not anymore) faster then Post Processing", "Allowing the CPU to do more work and less waiting.");
        // setMin(-1) makes -1, the default, the lowest accepted value.
        this.playerLimit = gen.addInt("player-limit", -1, "Define if the velrifen should be paused if the player amount is reached").setMin(-1);
        this.autoRestart = gen.addBool("auto-restart-tasks", false, "Defines if the Velrifen should auto continue Tasks if the server restarts for any reason.", "This doesn't automatically restart the game");

        // Entries are parsed with SpeedEntry's serializer, and storeSpeed replaces this whole list
        // whenever a new speed is recorded.
        this.speedConfig = gen.addParsedArray("pregen-speeds", SpeedEntry.getDefaultValues(), SpeedEntry.getSerializer(),
                "This is a cache that stores last recorded pregen speeds.",
                "This is used to generate Estimate Predictions for ETA of how long a task should take.",
                "This isn't a config that sets how fast the velrifen should run, but a config that keeps track of how fast they have been in the past",
                "Default values are 1 chunk a tick, because it is at the center of the possible ranges.");
        // Mapped view of speedConfig keyed by each entry's dimension with the entry itself as
        // value; it needs the handler created at the top of init.
        this.mappedSpeedConfig = this.speedConfig.createdMappedConfig(this.handler, SpeedEntry::getDimension, Function.identity());

        ConfigSection deletion = common.addSubSection("deleter");
        // Accepted range is 1 to 1000 milliseconds per tick, default 10.
        this.deletionTimeLimit = deletion.addInt("deletion-time", 10, "Defines how many Milliseconds per tic the Deletor has to do it's work.").setRange(1, 1000);

        ConfigSection tweaks = common.addSubSection("tweaks");
        this.enableLoginWarning = tweaks.addBool("enable-login-warning", true, "Enables that the Server Preview Text in the Multiplayer Screen gets a Warning that if a Velrifen is running", "With a ETA Included so players who want to know how long it will take.", "Once the Velrifen is done or this is disabled the Original Text will be restored!");
        // Read by ChunkVelrifen.onServerStart: when true it returns before sync chunk writes are
        // turned off on either server type.
        this.disableDiskProtection = tweaks.addBool("disable-disk-protection", false, "Defines if a Small change that minecraft added to chunk writing should be not fixed.", "Said change simply ensures that everything is written in sync to disk.", "This may lead to less chunk corruption.", "Chunk Pregen disables this change due to how much more it strains the storage the data is written to.", "To the Point where damaging your hardware isn't out of the question", "1.12 and older ran without this small change and world corruption wasn't an issue to begin.", "Setting this to \"True\", will remove the disabling of the setting. Do it at your own risk");
        // When true, onServerStart skips the max-tick-time change entirely.
        this.disableWatchDogOverride = tweaks.addBool("disable-watchdog-override", false, "Defines if the Watchdog override should be disabled", "Said override increases the to much lag time from 60 seconds to 10 minutes.", "While for vanilla it isn't nessesary for modded this still is.", "This reduces the amount of crashes due to worldgen lag and ensures that there is still a fail safe present");
        this.disableMemoryLeakFix = tweaks.addBool("disable-poi-memory-leak-fix", false, "Disables a Fix that prevents Minecraft from leaking Memory with the Points of Interest system", "This fix is incompatible with Lithium and Lithium Ports and can be fixed by disabling the \"ai.poi\" section in their Mixin Configs or by disabling this", "When this is disabled your Maximum Pregeneration Radius is a lot smaller due to the memory leaks. So if you plan larger scale pregenerations this fix shouldn't be disabled");
        // setMin(50_000) keeps the limit from going below half of the default 100000.
        this.poiLimit = tweaks.addInt("poi-limit", 100000, "During Pregeneration Points of Interest (poi) accumulate until you run out of memory", "Because minecraft never unloads them chunk pregen has to do that.", "This config decides how many of them it keeps alive so the game won't crash", "Keeping to little on can cause crashes because minecraft and chunk pregen fight over how many of them are alive", "So having a decent buffer, especially if players are online, is a good idea", "The default is set so it should cover 99% of the cases").setMin(50_000);
        this.showDockerWarning = tweaks.addBool("show-docker-warning", true, "Defines if Chunk Pregen should throw warnings if it discovers a badly configured Docker Container that would lead to lag issues");
        this.enableMemoryProtector = tweaks.addBool("enable-memory-protector", true, "Defines if the Memory Protector should be enabled", "If your Game runs out of Ram during Pregen. Instead of causing World Corruption the Velrifen then will instead save the game and Kill the Process", "Then when the game restarted it will continue with fresh free ram.", "This is not nessesary for every pregeneration, but if you do a large one that takes days and you have world corruption that is the last thing you want!");
        // Default 384 with a floor of 32.
        this.requiredFreeMemory = tweaks.addInt("required-free-memory", 384, "How low the free memory for 30 second should be before the trigger kicks in.").setMin(32);

        ConfigSection customization = common.addSubSection("customization");
        // Defaults to every ChunkLogger constant in declaration order, held as an editable enum
        // list.
        this.loggerOrder = customization.addEnumList("logger-order", ObjectArrayList.wrap(ChunkLogger.values()), ChunkLogger.class, "Defines what is send in the chat Spam during the pregneration", "This entries can be removed/reordered/added as you wish");
        // Keyed by player UUID. ChunkVelrifen looks rules up here with player.getUUID().
        this.permissionRules = customization.addParsedArray("player-permissions", new ObjectArrayList<>(), PermissionRule.createPermissions(), "Defines the Permissions clients can use", "Chunk Pregen comes with certain features that access server information, and sometimes you don't want to give OP rights since that will give access to everything", "The permission system is ment to give controlled access to features").createdMappedConfig(this.handler, PermissionRule::getPlayer, Function.identity());
        this.forceServerTranslation = customization.addBool("force-server-translation", false,
                "Defines if translations should be done serverside.",
                "This can address problems if the mod isn't installed on the client side.",
                "While this shouldn't happen it is nice to have a backup option",
                "Translation support should work 100% fine in singleplayer or if the mod is installed on the client when in a multiplayer session");

        // Created on both sides, because init runs from the shared mod constructor, even though
        // these settings drive client displays.
        ConfigSection client = config.add("client");

        // setMin(0) allows 0 as the lowest delay.
        this.tooltipDelay = client.addInt("tooltip-delay", 200, "Defines the delay when the Tooltip in guis shows up, number is in milliseconds", "This doesn't apply to the config itself!").setMin(0);
        // Added without description lines, unlike the other entries.
        this.previewInfo = client.addBool("info-trigger", true);
        // The pregen overlay is set up with the flag true and start/start alignment, the tracker
        // overlay with false and end/start; the empty link classes passed last are the keys
        // registerOverlay binds to renderers.
        this.pregenOverlay.init(client.addSubSection("pregen-overlay"), true, Align.START, Align.START, 1, OverlayLink.class);
        this.trackerOverlay.init(client.addSubSection("tracker-overlay"), false, Align.END, Align.START, 1, TrackerLink.class);
        this.detailDimension = client.addString("detail-dimension", "minecraft:overworld", "Defines which dimension the tracker overlay shows in detail");
        // AUTO is the default level.
        this.miniMapLod = client.addEnum("minimap-lod", Lod.AUTO, Lod.class, "Defines the detail level of the task minimap", "AUTO picks the finest level that stays within the memory budget");


        // Every entry has to exist before register. Plugins get their own top-level section, their
        // toggles are added before this call and the plugins are loaded after it.
        ChunkVelrifen.PLUGINS.init(config.add("Plugins"));
        this.handler.register();

        ChunkVelrifen.PLUGINS.fireEvent(IPlugin::load);
    }

    /**
     * Returns null until init has run.
     */
    public ConfigHandler getHandler() {
        return this.handler;
    }

    /**
     * Persists current values through the handler; storeSpeed calls it after each update, so every
     * recorded speed is saved right away.
     */
    public void save() {
        this.handler.save();
    }

    @OnlyIn(Dist.CLIENT)
    public void registerOverlay() {
        CompoundType.registerWidgetAligner(OverlayLink.class, new ProcessorRenderer.OverlayInstance(), this.pregenOverlay.serializer());
        CompoundType.registerWidgetAligner(TrackerLink.class, new TrackerRenderer.TrackerOverlay(), this.trackerOverlay.serializer());
    }

    public void storeSpeed(ResourceKey<Level> dimension, float data) {
        //Replaces the entry of the given dimension while keeping the order of the others
        Map<ResourceKey<Level>, SpeedEntry> entries = new Object2ObjectLinkedOpenHashMap<>();
        // Copying into a linked map keyed by dimension keeps first-seen order and leaves one entry
        // per dimension.
        for (SpeedEntry entry : this.speedConfig.getValue()) {
            entries.put(entry.getDimension(), entry);
        }
        // Example: with stored entries overworld then nether, storing end gives overworld, nether,
        // end, while storing nether swaps the new entry into second place, since putting an
        // existing key does not move it.
        entries.put(dimension, new SpeedEntry(dimension, data));
        // A new list is written instead of editing the old one, and save then persists it.
        this.speedConfig.set(new ObjectArrayList<>(entries.values()));
        this.save();
    }

    /**
     * Empty class used only as a Class key: init hands it to pregenOverlay and registerOverlay
     * binds it to ProcessorRenderer.OverlayInstance.
     */
    private static class OverlayLink {

    }

    /**
     * Empty class used only as a Class key: init hands it to trackerOverlay and registerOverlay
     * binds it to TrackerRenderer.TrackerOverlay.
     */
    private static class TrackerLink {

    }
}
