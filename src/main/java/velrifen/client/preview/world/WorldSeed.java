/*
 * Drives a world preview from the create-world screen by reading its name and seed fields,
 * normalizing the seed and building level settings once from the screen's UI state. From that
 * state it either builds a biome-only provider, whose seed creator writes a fresh level each time
 * it receives a seed, or starts an integrated server in a world folder with the screen's temporary
 * data packs copied in. Per-dimension seed strings live in a map, and creating a server prunes and
 * snapshots them so later edits can be detected. Static helpers parse seeds, create and delete
 * folders, and stop the server.
 */
package velrifen.client.preview.world;

import com.google.common.collect.ImmutableList;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;
import com.mojang.serialization.Lifecycle;

import it.unimi.dsi.fastutil.longs.LongConsumer;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.OptionalLong;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.Services;
import net.minecraft.server.WorldLoader;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.progress.ProcessorChunkProgressListener;
import net.minecraft.server.level.progress.StoringChunkProgressListener;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.util.StringUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import velrifen.base.mixins.client.CreateNewWorldMixin;
import velrifen.base.mixins.client.GameModeMixin;
import velrifen.base.mixins.client.GameTabMixin;
import velrifen.base.mixins.client.MinecraftMixin;
import velrifen.base.mixins.client.NavbarMixin;
import velrifen.base.mixins.client.WorldTabMixin;
import velrifen.client.biomeView.manager.IWorldProvider;
import velrifen.client.biomeView.utils.NoWorldProvider;
import velrifen.common.manager.ServerManager;

public class WorldSeed {
    
    private static final Logger LOGGER = LogManager.getLogger("Preview Loader");
    CreateWorldScreen prev;
    Screen mainMenu;
    /**
     * Both fields are widgets taken from the screen's tabs, so writing to them changes what the
     * create-world screen shows.
     */
    EditBox seedField,nameField;
    String folder,name;
    /**
     * Never zero once loadSeed has run, because a zero result is replaced by a random value.
     */
    long seed;
    /**
     * Filled only by the first loadData call with a non-empty set; later calls leave it unchanged.
     */
    List<ResourceKey<Level>> dimensions = new ObjectArrayList<>();
    /**
     * Seeds edited per dimension; setSeed clears it and createServer prunes it.
     */
    Map<ResourceKey<Level>,String> dimensionSeed = new Object2ObjectOpenHashMap<>();
    /**
     * Copy of dimensionSeed as it was when the last server was created, compared by
     * isSubSeedChanged.
     */
    Map<ResourceKey<Level>,String> loadedDimensionSeeds = new Object2ObjectOpenHashMap<>();
    /**
     * Built once by the first loadSeed and reused afterwards, so a later name or seed change does
     * not rebuild it.
     */
    LevelSettings settings;

    public WorldSeed(CreateWorldScreen original) {
        prev = original;
        CreateNewWorldMixin mixin = (CreateNewWorldMixin)original;
        mainMenu = mixin.getParentScreen();
        // The navigation tabs are read by index, tab 0 supplying the name box and tab 1 the seed
        // box.
        ImmutableList<Tab> tabs = ((NavbarMixin)mixin.getNavBar()).getNavTabs();
        nameField = ((GameTabMixin)tabs.get(0)).getNameEdit();
        seedField = ((WorldTabMixin)tabs.get(1)).getSeedField();
        folder = original.getUiState().getTargetFolder();
        
        // Must run after both fields are assigned, since it reads them and rewrites the seed box
        // with the normalized value.
        loadSeed();
    }
    public Path getTempPack() {
        return ((CreateNewWorldMixin)prev).getTempPath();
    }
    public Map<ResourceKey<Level>,String> getSeedMap(){
        // A read-only view, so later setLevelSeed or setSeed calls still show through it.
        return Collections.unmodifiableMap(dimensionSeed);
    }
    public List<ResourceKey<Level>> getSeeds(){
        return Collections.unmodifiableList(dimensions);
    }
    public void setLevelSeed(ResourceKey<Level> id, String seed) {
        this.dimensionSeed.put(id, seed);
    }
    public void loadData(Set<ResourceKey<Level>> data) {
        // The guard keeps the first known set of dimensions and ignores any later set.
        if(this.dimensions.isEmpty())
            this.dimensions.addAll(data);
    }
    public void setSeed(String seedName) {     
        // Comparing parsed values means "42" and a text that parses to 42 count as unchanged, and
        // dimension seeds survive.
        if(seed==makeSeed( seedName ))return;
        seedField.setValue(seedName);
        // loadSeed parses the box just written, so the seed becomes the parsed value, or a random
        // one for a zero result.
        loadSeed();
        prev.getUiState().setSeed(Long.toString(seed));
        // Per-dimension seeds are dropped because they were chosen against the old world seed.
        this.dimensionSeed.clear();
    }
    public NoWorldProvider createProvider() {
        // The callback routes each seed the provider generates back through setSeed, which keeps
        // the seed box, the UI state and this object in step.
        return createBiomeProvider("BiomePreview",getTempPack(),settings,prev.getUiState(),this,(l)->{
            this.setSeed(Long.toString(l));
        });      
    }
    
    
    public CustomServer createServer() {  
        // Drops blank entries and entries whose parsed value equals the world seed, because they
        // would add nothing over the world seed.
        this.dimensionSeed.values().removeIf(T->{return isBlank(T) || makeSeed(T)==this.seed;});    
        this.loadedDimensionSeeds.clear();
        // Snapshot taken after pruning, so isSubSeedChanged is false until the map is edited
        // again.
        this.loadedDimensionSeeds.putAll(this.dimensionSeed);
        return createCustomServer("Preview",getTempPack(), loadedDimensionSeeds,settings,prev.getUiState()); 
    }
    public static boolean isBlank(String text) {
        if(text==null || text.isEmpty())return true;
        for(int a=0;a<text.length();a++) {
            char T = text.charAt(a);
            if(!Character.isWhitespace(T))return false;
        }
        return true;
    }
    static public NoWorldProvider createBiomeProvider(String folder, Path temp, LevelSettings settings, WorldCreationUiState prov, WorldSeed seed, LongConsumer consumer) {
        LevelStorageSource.LevelStorageAccess access = createNewWorldDirectory(folder,temp);
        if(access==null)return null;
        
        IWorldProvider.SeedCreator<WorldStem> cr = (newseed)->{
            // The consumer runs before the stem is built, so the caller's seed state is updated
            // first.
            consumer.accept(newseed);
            WorldCreationContext worldgensettings = prov.getSettings().withOptions(options -> options.withSeed(OptionalLong.of(newseed)));
            
            
            PackRepository packrepository = ServerPacksSource.createPackRepository(access);
            WorldStem worldstem = createStem(Minecraft.getInstance(), packrepository, settings, worldgensettings);
            // Writes the level data for this seed into the opened world folder before returning
            // the stem.
            access.saveDataTag(worldstem.registries().compositeAccess(), worldstem.worldData());
            return worldstem;
        };
       // The provider starts from the seed currently held in the screen's world options.
       return new NoWorldProvider(cr,seed,prov.getSettings().options().seed(),access);
    }
    static public CustomServer createCustomServer(String folder, Path temp, Map<ResourceKey<Level>,String> dimensionSeed, LevelSettings settings, WorldCreationUiState prov) {
        LevelStorageSource.LevelStorageAccess access = createNewWorldDirectory(folder,temp);
        if(access==null)return null;
        
        WorldCreationContext worldgensettings = prov.getSettings();
        
        
        PackRepository packrepository = ServerPacksSource.createPackRepository(access);
        Minecraft mc = Minecraft.getInstance();
        WorldStem worldstem = createStem(mc, packrepository, settings, worldgensettings);
        // A failed stem leaves the storage access open, so it is closed here before returning
        // null.
        if(worldstem==null) {
            try {
                access.close();
            }catch (IOException e) {
                LOGGER.warn("Failed to close level storage access", e);
            }
            return null;
        }
        WorldData worlddata = worldstem.worldData();
        
        // 1.21 chunk generators carry no seed of their own (the level seed drives them), so a
        // dimension's own seed cannot be applied by re-seeding its generator.
        for(Entry<ResourceKey<LevelStem>, LevelStem> entry:worldstem.registries().compositeAccess().registryOrThrow(Registries.LEVEL_STEM).entrySet()) {
            String seed = dimensionSeed.get(entry.getKey());
            if(seed==null)continue;
            LOGGER.warn("Dimension {} keeps the world seed, its own seed {} is not applied", entry.getKey().location(), makeSeed(seed));
        }
        
        RegistryAccess.Frozen registryaccess$frozen = worldstem.registries().compositeAccess();  
        access.saveDataTag(registryaccess$frozen, worlddata);
        
        
        YggdrasilAuthenticationService YAS = new YggdrasilAuthenticationService(mc.getProxy());
        Services services = Services.create(YAS, mc.gameDirectory);
        GameProfileCache cache = services.profileCache();
        cache.setExecutor(mc);
        SkullBlockEntity.setup(services, mc);
        // Profile lookups are wired to the client for executing work and skull rendering, and
        // authentication for the profile cache is turned off.
        GameProfileCache.setUsesAuthentication(false);
        
        // spin starts the server thread and passes it to the factory; the progress listener is
        // created already started and ignores status updates.
        CustomServer server = MinecraftServer.spin((thread)->{
            return new CustomServer(thread,mc,access,packrepository,worldstem,services,
                    (radius)->ProcessorChunkProgressListener.createStarted(
                            new StoringChunkProgressListener(radius+0), 
                            (SimpleChunkStatus)->{})
                    );
        });
        ((MinecraftMixin)mc).setIntegratedServer(server);
        // Wait until the server has finished starting up
        try {
            // Polls every 5 ms and also stops waiting if the server stops, so a startup failure
            // does not hang this loop; the server is returned in either case.
            while(!server.isReady() && !server.isStopped())
                Thread.sleep(5);
        }catch (Exception e) {
        }
        
        return server;
    }
    private static WorldStem createStem(Minecraft mc,PackRepository packrepository,LevelSettings settings,WorldCreationContext worldgensettings) {
        // On any failure the stack trace is printed, the pack repository is closed and null is
        // returned, and callers must check for that.
        try {
            // The data packs were loaded with the creation screen's settings, so the stem takes
            // its registries and resources with the world options of the given settings.
            return new WorldStem(new WorldLoader.PackConfig(packrepository, settings.getDataConfiguration(), false, false).createResourceManager().getSecond(),
                    worldgensettings.dataPackResources(),
                    worldgensettings.worldgenRegistries(),
                    new PrimaryLevelData(settings, worldgensettings.options(), PrimaryLevelData.SpecialWorldProperty.NONE, Lifecycle.stable()));
        }catch (Exception e) {
            e.printStackTrace();
            packrepository.close();
            return null;
        }
    }
    
    /**
     * Opens storage for the named folder and copies the temporary data-pack tree into its
     * datapacks folder; any failure is logged, the access is closed and null is returned.
     */
    static private LevelStorageSource.LevelStorageAccess createNewWorldDirectory(String folder, Path temp) {
        LevelStorageSource.LevelStorageAccess access = null;
        try {
            access = Minecraft.getInstance().getLevelSource()
                    .createAccess(folder);
            if(temp!=null) {
                   
                // Files.walk yields each directory before its contents, so parent folders are
                // reached before the files inside them.
                try(Stream<Path> stream = Files.walk(temp)){                                
                    Path worldpack = access.getLevelPath(LevelResource.DATAPACK_DIR);
                    // When the datapacks folder exists its real path is used, resolving any
                    // symbolic link before directories are created.
                    Files.createDirectories(Files.exists(worldpack) ? worldpack.toRealPath() : worldpack);
                    // The root of the temporary tree is skipped so only its contents are copied.
                    stream.filter((path)->!path.equals(temp)).forEach((p)->copyBetweenDirs(temp, worldpack, p));
                  
                }
            }   
            return access;
        }catch (Exception e) {
            LOGGER.warn("Failed to create world directory {}", folder, e);
            if(access!=null) {
                try {
                    access.close();
                }catch (IOException e1) {
                    LOGGER.warn("Failed to close level storage access", e1);
                }
            }
            return null;
        }
    }
    public static void removeTempDataPackDir(Path path) {
        
        if(path!=null) {
            try (Stream<Path> stream = Files.walk(path)) {
                // Reverse ordering puts a child path before its parent, so each directory is
                // already empty when it is deleted.
                stream.sorted(Comparator.reverseOrder()).forEach((file) -> {
                    try {
                        // A failed deletion is logged and the walk carries on with the remaining
                        // files.
                        Files.delete(file);
                    } catch (IOException e1) {
                        LOGGER.warn("Failed to remove temporary file {}", file, e1);
                    }

                });
            } catch (IOException e2) {
                LOGGER.warn("Failed to list temporary dir {}", (Object) path);
            }
        }
    }
    private static void copyBetweenDirs(Path basePath, Path source, Path target) {
        try {
            Util.copyBetweenDirs(basePath, source, target);
        } catch (IOException ioexception) {
            LOGGER.warn("Failed to copy datapack file from {} to {}", target, source);
            // Rethrown unchecked so it can leave the forEach lambda and reach the caller's catch
            // block, which closes the access.
            throw new UncheckedIOException(ioexception);
        }
    }
    public void destroyServer(CustomServer server) {
        // Nothing to do when there is no server or when isStopped already reports true.
        if(server == null || server.isStopped())return ;
        if(ServerManager.INSTANCE.isRunning()) {
            // When the server manager is running, removeTask is called with null and a no-op
            // callback before the server is halted.
            ServerManager.INSTANCE.removeTask(null,(T)->{});
      
        }
        // halt(true) waits for the server thread to finish, after which the client's integrated
        // server is cleared.
        server.halt(true);
        ((MinecraftMixin)Minecraft.getInstance()).setIntegratedServer(null);
    }
    
    private void loadSeed() {
        this.name = this.nameField.getValue();
        long seed = makeSeed(this.seedField.getValue());
        // A zero result, from empty text or an explicit "0", is replaced by a random long.
        this.seed = seed==0?new Random().nextLong():seed;
        // Writes the seed back as decimal text, so "abc" shows as 96354 in the seed box.
        this.seedField.setValue(Long.toString(this.seed));
        
        
        if(settings==null)
            createSettings();
    }
    private void createSettings() {
        CreateNewWorldMixin mixin = (CreateNewWorldMixin)this.prev;
        this.settings = new LevelSettings(name,
                ((GameModeMixin)(Object)prev.getUiState().getGameMode()).getType(),
                prev.getUiState().isHardcore(), 
                prev.getUiState().getDifficulty(), 
                prev.getUiState().isAllowCommands() && !prev.getUiState().isHardcore(), 
                prev.getUiState().getGameRules(),
                prev.getUiState().getSettings().dataConfiguration());
        
    }
    
    /**
     * Empty or null text gives 0, numeric text is parsed ("123" gives 123), and other text falls
     * back to String.hashCode ("abc" gives 96354).
     */
    public static long makeSeed(String text) {
        try{
            return !StringUtil.isNullOrEmpty(text)?Long.parseLong(text):0;
        }catch (NumberFormatException e) {
            return text.hashCode();
        }
    }
    public static File getPreviewFolder() {
        return new File(Minecraft.getInstance().gameDirectory,"saves/Preview");
    }
    public static File getBiomeFolder() {
        return new File(Minecraft.getInstance().gameDirectory,"saves/BiomePreview");
    }
    public static File getMapFolder() {
        return new File(getPreviewFolder(),"previewData");
    }
    public static void removePreview() {
        remove(getPreviewFolder(),false);
    }
    /**
     * Deletes a tree depth first; with clearParent false the top folder is kept and only its
     * contents are removed, while nested entries are always deleted.
     */
    public static void remove(File file,boolean clearParent) {
        if(file.exists()) {
            if(file.isDirectory()) {
                File[] files = file.listFiles();
                for(File f:files)
                    remove(f,true);
            }
            if(clearParent)
                file.delete();
        }
    }
    public Screen getPrevScreen() {
        return prev;
    }
    public Screen getMainMenu() {       
        return mainMenu;
    }
    public String getSeedString() {
        // Returns the box's current text, which after loadSeed is the decimal form of the seed.
        return seedField.getValue();
    }
    public boolean isSubSeedChanged() {
        // True when dimension seeds were edited after the last createServer call, including
        // entries that pruning would drop.
        return !loadedDimensionSeeds.equals(this.dimensionSeed);
    }
    public long getSeed() {
        return seed;
    }
    public String getMapName() {
        return folder;
    }
}
