/*
 * Boots the mod when the NeoForge loader constructs it: the constructor loads the config,
 * registers shared managers and listeners on the mod's own bus and on the game bus, and adds
 * client-only hooks when running on the client distribution. Mod-bus handlers register the custom
 * command argument types, the minimap client overlay and the server manager once loading finishes,
 * while game-bus handlers react to server start, command registration and server stop. At server
 * start it raises the tick watchdog limit, warns about JVMs that see one processor and turns off
 * synchronous chunk writes unless the config opts out. Static helpers decide which pregen actions
 * a player may use, from operator level or a per-UUID rule held by PregenConfig, and a static
 * fixed-size thread pool is created alongside.
 */
package velrifen;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.synchronization.ArgumentTypeInfos;
import net.minecraft.commands.synchronization.SingletonArgumentInfo;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.dedicated.DedicatedServerSettings;
import net.minecraft.server.dedicated.Settings;
import net.minecraft.util.thread.NamedThreadFactory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import velrifen.base.mixins.common.server.DedicatedServerMixin;
import velrifen.base.mixins.common.server.ServerPropertiesMixin;
import velrifen.client.ClientHandler;
import velrifen.client.info.IProcessorInfo;
import velrifen.client.map.MapKeys;
import velrifen.client.map.WaypointRenderer;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.IconAtlas;
import velrifen.client.utils.BiomeColors;
import velrifen.client.utils.BlockMappedColors;
import velrifen.client.utils.EntityIcons;
import velrifen.client.utils.StructureIcons;
import velrifen.common.commands.PregenCommand;
import velrifen.common.commands.arguments.CenterArgument;
import velrifen.common.commands.arguments.RadiusArgument;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.DimensionManager;
import velrifen.common.manager.MiniMapStorage;
import velrifen.common.manager.SeedManager;
import velrifen.common.manager.ServerManager;
import velrifen.common.map.ServerMapManager;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.SyncStatePacket;
import velrifen.common.structures.StructureManager;
import velrifen.common.tracker.ServerTracker;
import velrifen.common.utils.config.internal.PermissionRule;
import velrifen.common.utils.misc.PregenAction;
import velrifen.common.utils.plugins.PluginLoader;

@Mod("chunkpregen")
public class ChunkVelrifen {

    /**
     * Read once at class load; it sets both the core and maximum thread count of
     * CHUNK_PROCESS_QUEUE, so a JVM limited to one processor gets a single worker thread.
     */
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Assigned in the constructor, so it is null until the mod loader constructs this class.
     */
    public static ChunkVelrifen INSTANCE;
    public static Logger LOGGER = LogManager.getLogger("Chunk Velrifen");
    /**
     * Core and maximum size are equal and the LinkedBlockingQueue is unbounded, so the pool never
     * grows past CPU_COUNT threads and extra tasks wait in the queue instead of being rejected;
     * the one-second keep-alive only affects threads above the core size, of which there are none.
     */
    public static final ThreadPoolExecutor CHUNK_PROCESS_QUEUE = new ThreadPoolExecutor(CPU_COUNT, CPU_COUNT, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("Pregen Chunk Task Queue"));

    /**
     * Logged as an error by onServerStart on dedicated servers when the JVM reports at most one
     * processor and showDockerWarning is on.
     */
    public static final String DOCKER_WARNING = """
            It was detected that the JVM can only see a single Core on this Server. This can have serious Performance implications.
            If you are running this server in a Docker Container please make sure you enable multithreading in it.
            Which you can by setting the "--cpuset-cpus=0,1,2" argument in your Docker Container. Each Number defines which core specific core should be used, though "--cpuset-cpus=0-3" can be used for ranges.
            More info can be found here: https://docs.docker.com/config/containers/resource_constraints/#configure-the-default-cfs-scheduler""";

    /**
     * Its init and load steps are driven from PregenConfig.init, which gives it a "Plugins" config
     * section before the handler registers.
     */
    public static final PluginLoader PLUGINS = new PluginLoader();

    /**
     * Runs once, before registry, setup and server events fire; the bus argument is the mod's own
     * event bus, while NeoForge.EVENT_BUS carries game events.
     */
    public ChunkVelrifen(IEventBus bus) {
        INSTANCE = this;
        // Registering the instance lets the annotated methods onLoaded, onClientLoaded and
        // onLoadComplete receive mod-bus events.
        bus.register(this);

        // Must come before any listener below can fire, since onLoaded, onServerStart and
        // onCommandLoad read config entries that stay null until init assigns them.
        PregenConfig.INSTANCE.init();
        MapConfigs.Common.init();

        //Load some general managers
        NeoForge.EVENT_BUS.register(StructureManager.INSTANCE);
        NeoForge.EVENT_BUS.register(MiniMapStorage.INSTANCE);

        // These handlers carry no @SubscribeEvent annotation and belong on the game bus, so each
        // is added as a method reference.
        NeoForge.EVENT_BUS.addListener(this::onServerStart);
        NeoForge.EVENT_BUS.addListener(this::onCommandLoad);
        NeoForge.EVENT_BUS.addListener(this::onServerStop);
        ServerMapManager.INSTANCE.init();

        NeoForge.EVENT_BUS.addListener(DimensionManager.INSTANCE::onServerStarting);
        NeoForge.EVENT_BUS.addListener(SeedManager.INSTANCE::onServerStopping);

        //register Tasks
        ITask.init();
        IDeletionTask.init();
        IProcessorInfo.init();

        //Register Networking
        bus.addListener(EventPriority.HIGH, NetworkManager.INSTANCE::init);

        ServerTracker.INSTANCE.init();

        // HANDLE CLIENT STUFF
        if (FMLEnvironment.dist.isClient()) {
            MapConfigs.Client.init();
            MapKeys.init(bus);
            // Binds renderers to the overlay settings that PregenConfig.INSTANCE.init built above,
            // so it has to run after that call.
            PregenConfig.INSTANCE.registerOverlay();
            NeoForge.EVENT_BUS.register(ClientHandler.INSTANCE);
            NeoForge.EVENT_BUS.register(ClientMapManger.INSTANCE);
            NeoForge.EVENT_BUS.register(WaypointRenderer.INSTANCE);
            ClientHandler.INSTANCE.addFunctions(bus);
            NeoForge.EVENT_BUS.addListener(this::onPlayerServerJoinEvent);
            bus.addListener(this::onResourceReloadRegister);
        }
    }

    @SubscribeEvent
    public void onLoaded(RegisterEvent event) {
        // The two argument types are registered on a client, or on a server only when
        // advanced-commands is on; onCommandLoad passes the same flag to
        // PregenCommand.registerCommand, so the command and the registered types stay in step.
        if (event.getRegistryKey().equals(Registries.COMMAND_ARGUMENT_TYPE) && (FMLEnvironment.dist.isClient() || PregenConfig.INSTANCE.advancedArguments.get())) {
            event.register(Registries.COMMAND_ARGUMENT_TYPE, ResourceLocation.parse("chunkpregen:pregen_coord"), () -> ArgumentTypeInfos.registerByClass(CenterArgument.class, SingletonArgumentInfo.contextFree(CenterArgument::center)));
            event.register(Registries.COMMAND_ARGUMENT_TYPE, ResourceLocation.parse("chunkpregen:pregen_radius"), () -> ArgumentTypeInfos.registerByClass(RadiusArgument.class, SingletonArgumentInfo.contextFree(RadiusArgument::integer)));
        }
    }

    @SubscribeEvent
    public void onClientLoaded(FMLClientSetupEvent event) {
        // The client setup event fires only on the client, so the minimap client config and its
        // overlay are only created there.
        MapConfigs.MiniMapClient.init();
        MapConfigs.MiniMapClient.registerOverlay();
    }

    @SubscribeEvent
    public void onLoadComplete(FMLLoadCompleteEvent event) {
        // Runs once all mods have finished loading.
        ServerManager.INSTANCE.init();
    }

    //Registers the client reload listeners and initializes them with the texture manager
    @OnlyIn(Dist.CLIENT)
    public void onResourceReloadRegister(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(StructureIcons.INSTANCE);
        // Minecraft.getInstance() can be used here because this listener is only added inside the
        // constructor's client block.
        StructureIcons.INSTANCE.init(Minecraft.getInstance().getTextureManager());
        event.registerReloadListener(BiomeColors.INSTANCE);

        event.registerReloadListener(EntityIcons.INSTANCE);
        event.registerReloadListener(BlockMappedColors.INSTANCE);
        EntityIcons.INSTANCE.init(Minecraft.getInstance().getTextureManager());

        event.registerReloadListener(IconAtlas.INSTANCE);
        IconAtlas.INSTANCE.init(Minecraft.getInstance().getTextureManager());
    }

    public void onServerStart(ServerStartingEvent event) {
        ServerMapManager.INSTANCE.onServerStarted();
        //Raises the Server Watchdog limit on dedicated servers to 10 Minutes unless disabled in the config
        if (!PregenConfig.INSTANCE.disableWatchDogOverride.get() && event.getServer().isDedicatedServer() && event.getServer() instanceof DedicatedServer) {
            DedicatedServerSettings provider = ((DedicatedServerMixin) event.getServer()).getSettingsProvider();
            //Change the config of the Server Watchdog so minecraft has more time
            if (provider != null && provider.getProperties().maxTickTime > 0L && provider.getProperties().maxTickTime < 600000L) {
                provider.update((T) -> {
                    // The update ignores its argument T and rebuilds the properties from
                    // server.properties in the working directory, replacing only max-tick-time
                    // with TimeUnit.MINUTES.toMillis(10), which is 600000 ms.
                    Properties props = Settings.loadFromFile(Paths.get("server.properties"));
                    props.put("max-tick-time", Long.toString(TimeUnit.MINUTES.toMillis(10)));
                    return new DedicatedServerProperties(props);
                });
                LOGGER.info("Upgraded Server Watchdog time to 10 Minutes to ensure Heavy ModPacks do not crash due to lag");
            }
        }

        //Warn server owners if the JVM only sees a single core, which usually means a badly configured Docker Container
        if (event.getServer() instanceof DedicatedServer && Runtime.getRuntime().availableProcessors() <= 1 && PregenConfig.INSTANCE.showDockerWarning.get()) {
            LOGGER.error(DOCKER_WARNING);
        }

        // When disableDiskProtection is true the method returns here; otherwise sync chunk writes
        // are turned off through whichever path matches the server type.
        if (PregenConfig.INSTANCE.disableDiskProtection.get()) {
            //The user opted out of the disk protection
            return;
        } else if (event.getServer() instanceof DedicatedServer) {
            //Disables the sync chunk writes setting to reduce the strain on the storage
            ((ServerPropertiesMixin) ((DedicatedServerMixin) event.getServer()).getSettingsProvider().getProperties()).setSyncChunkWrites(false);
        } else if (event.getServer() instanceof IntegratedServer) {
            // An integrated server runs inside a client game, so the flag is in the client options
            // rather than in server properties.
            fixClient();
        }
    }

    public void onServerStop(ServerStoppingEvent event) {
        ServerMapManager.INSTANCE.onServerStopped();
    }

    //Kept separate so the client only code stays in a client only method.
    @OnlyIn(Dist.CLIENT)
    private void fixClient() {
        //Just like Dedicated Servers can this also turn the sync writing off
        Minecraft.getInstance().options.syncWrites = false;
    }

    public void onCommandLoad(RegisterCommandsEvent event) {
        // The same advanced-commands flag that gates argument registration in onLoaded is handed
        // to the command builder.
        PregenCommand.registerCommand(event.getDispatcher(), PregenConfig.INSTANCE.advancedArguments.get());
    }

    @OnlyIn(Dist.CLIENT)
    public void onPlayerServerJoinEvent(ClientPlayerNetworkEvent.LoggingIn event) {
        //Notify the Server that the client has joined
        NetworkManager.INSTANCE.sendToServer(new SyncStatePacket(Dist.CLIENT));
    }

    /**
     * Permission level 4 counts as operator and gets every PregenAction; other players get a new
     * list of the actions in their UUID's rule, or fastutil's immutable empty list when no rule
     * exists, so a non-op without a rule gets [] while an op gets all values even with no rule.
     */
    public static List<PregenAction> getValidActions(Player player) {
        if (player.hasPermissions(4)) { //indicator of op
            return ObjectArrayList.wrap(PregenAction.values());
        } else {
            PermissionRule rule = PregenConfig.INSTANCE.permissionRules.get(player.getUUID());
            return rule == null ? ObjectLists.emptyList() : new ObjectArrayList<>(rule.getActions());
        }
    }

    /**
     * Same decision as getValidActions without building a list: operators pass for every action,
     * and others pass only when a rule exists for their UUID and that rule contains the action.
     */
    public static boolean canDoAction(Player player, PregenAction action) {
        //Easy access to check who can do certain actions and who can't
        if (player.hasPermissions(4)) {
            return true;
        } else {
            PermissionRule rule = PregenConfig.INSTANCE.permissionRules.get(player.getUUID());
            return rule != null && rule.hasAction(action);
        }
    }
}
