package velrifen.client.preview.world;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldGenSettingsComponent;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.progress.ProcessorChunkProgressListener;
import net.minecraft.server.level.progress.StoringChunkProgressListener;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.util.StringUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import velrifen.base.mixins.client.CreateNewWorldMixin;
import velrifen.base.mixins.client.GameModeMixin;
import velrifen.base.mixins.client.MinecraftMixin;
import velrifen.base.mixins.client.WorldOptionsScreenMixin;
import velrifen.base.mixins.common.server.LevelStemMixin;
import velrifen.client.biomeView.manager.IWorldProvider;
import velrifen.client.biomeView.utils.NoWorldProvider;
import velrifen.common.manager.ServerManager;

public class WorldSeed {
    
    private static final Logger LOGGER = LogManager.getLogger("Preview Loader");
    CreateWorldScreen prev;
    Screen mainMenu;
    EditBox seedField,nameField;
    String folder,name;
    long seed;
    List<ResourceKey<Level>> dimensions = new ObjectArrayList<>();
    Map<ResourceKey<Level>,String> dimensionSeed = new Object2ObjectOpenHashMap<>();
    Map<ResourceKey<Level>,String> loadedDimensionSeeds = new Object2ObjectOpenHashMap<>();
    LevelSettings settings;

    public WorldSeed(CreateWorldScreen original) {
        prev = original;
        CreateNewWorldMixin mixin = (CreateNewWorldMixin)original;
        mainMenu = mixin.getParentScreen();
        nameField = mixin.getNameTextField();
        seedField = ((WorldOptionsScreenMixin)original.f_100847_).getSeedTextField();
        folder = mixin.getSaveFolder();
        
        // Runs last because it reads nameField and seedField, which are assigned above.
        loadSeed();
    }
    public Path getTempPack() {
        return ((CreateNewWorldMixin)prev).getTempPath();
    }
    /**
     * Read-only view. It still reflects later changes to dimensionSeed.
     */
    public Map<ResourceKey<Level>,String> getSeedMap(){
        return Collections.unmodifiableMap(dimensionSeed);
    }
    public List<ResourceKey<Level>> getSeeds(){
        return Collections.unmodifiableList(dimensions);
    }
    public void setLevelSeed(ResourceKey<Level> id, String seed) {
        this.dimensionSeed.put(id, seed);
    }
    public void loadData(Set<ResourceKey<Level>> data) {
        // Only the first call fills the list. Later sets are ignored so the dimension order stays
        // fixed.
        if(this.dimensions.isEmpty())
            this.dimensions.addAll(data);
    }
    public void setSeed(String seedName) {     
        // Returning early when the parsed text already equals the current seed keeps the
        // per-dimension overrides. The provider callback calls back in with the same seed, and
        // without this check that would clear them.
        if(seed==makeSeed( seedName ))return;
        seedField.m_94144_(seedName);
        loadSeed();
        ((WorldOptionsScreenMixin) prev.f_100847_).setSeed(OptionalLong.of(seed));
        // Per-dimension overrides belong to the old main seed, so they are discarded once it
        // changes.
        this.dimensionSeed.clear();
    }
    public NoWorldProvider createProvider() {
        return createBiomeProvider("BiomePreview",getTempPack(),settings,prev.f_100847_,this,(l)->{
            this.setSeed(Long.toString(l));
        });      
    }
    
    
    public CustomServer createServer() {  
        // Blank overrides and overrides that parse to the main seed are dropped, so only real
        // per-dimension seeds reach the server. The removal goes through values(), so it edits
        // dimensionSeed itself.
        this.dimensionSeed.values().removeIf(T->{return isBlank(T) || makeSeed(T)==this.seed;});    
        this.loadedDimensionSeeds.clear();
        // Snapshot of the overrides the server is started with; isSubSeedChanged compares the live
        // map against it. The same map object is handed to the server, so later edits here are
        // visible there.
        this.loadedDimensionSeeds.putAll(this.dimensionSeed);
        return createCustomServer("Preview",getTempPack(), loadedDimensionSeeds,settings,prev.f_100847_); 
    }
    /**
     * True for null, empty, or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        if(text==null || text.isEmpty())return true;
        for(int a=0;a<text.length();a++) {
            char T = text.charAt(a);
            if(!Character.isWhitespace(T))return false;
        }
        return true;
    }
    static public NoWorldProvider createBiomeProvider(String folder, Path temp, LevelSettings settings, WorldGenSettingsComponent prov, WorldSeed seed, LongConsumer consumer) {
        LevelStorageSource.LevelStorageAccess access = createNewWorldDirectory(folder,temp);
        if(access==null)return null;
        
        IWorldProvider.SeedCreator<WorldStem> cr = (newseed)->{
            // The consumer runs first, so the screen's seed matches the one the new world gen
            // settings are built with.
            consumer.accept(newseed);
            WorldGenSettings worldgensettings = prov.m_101454_(settings.m_46930_()).m_64654_(settings.m_46930_(), OptionalLong.of(newseed));
            
            
            PackRepository packrepository = new PackRepository(PackType.SERVER_DATA   
                    , new ServerPacksSource(), 
                    new FolderRepositorySource(
                            access.m_78283_(LevelResource.f_78180_).toFile(), 
                            PackSource.f_10529_));
            WorldStem worldstem = createStem(Minecraft.m_91087_(), packrepository, settings, worldgensettings, prov);
            access.m_78287_(worldstem.f_206894_(), worldstem.f_206895_());
            worldstem.m_206901_();
            return worldstem;
        };
       return new NoWorldProvider(cr,seed,prov.m_101454_(settings.m_46930_()).m_64619_(),access);
    }
    static public CustomServer createCustomServer(String folder, Path temp, Map<ResourceKey<Level>,String> dimensionSeed, LevelSettings settings, WorldGenSettingsComponent prov) {
        LevelStorageSource.LevelStorageAccess access = createNewWorldDirectory(folder,temp);
        if(access==null)return null;
        
        WorldGenSettings worldgensettings = prov.m_101454_(settings.m_46930_());
        
        
        PackRepository packrepository = new PackRepository(PackType.SERVER_DATA   
                , new ServerPacksSource(), 
                new FolderRepositorySource(
                        access.m_78283_(LevelResource.f_78180_).toFile(), 
                        PackSource.f_10529_));
        Minecraft mc = Minecraft.m_91087_();
        WorldStem worldstem = createStem(mc, packrepository, settings, worldgensettings, prov);
        if(worldstem==null)return null;
        WorldData worlddata = worldstem.f_206895_();
        
        // Dimensions with their own seed get a generator re-seeded with it
        for(Entry<ResourceKey<LevelStem>, LevelStem> entry:worlddata.m_5961_().m_204655_().m_6579_()) {
            // Only dimensions with an entry in the map get a re-seeded generator. All others keep
            // the generator from the main seed.
            String seed = dimensionSeed.get(entry.getKey());
            if(seed==null)continue;
            ((LevelStemMixin)(Object)entry.getValue()).setCustomGenerator(
                    entry.getValue().m_63990_().m_6819_(makeSeed( seed)));
        }
        
        RegistryAccess.Frozen registryaccess$frozen = worldstem.f_206894_();  
        access.m_78287_(registryaccess$frozen, worlddata);
        worldstem.m_206901_();
        
        
        YggdrasilAuthenticationService YAS = new YggdrasilAuthenticationService(mc.m_91096_());
        MinecraftSessionService mss = YAS.createMinecraftSessionService();
        GameProfileRepository prof = YAS.createProfileRepository();
        GameProfileCache cache = new GameProfileCache(prof,      
                new File(mc.f_91069_,MinecraftServer.f_129742_.getName()));
        cache.m_143974_(mc);
        SkullBlockEntity.m_196700_(cache, mss, mc);
        GameProfileCache.m_11004_(false);
        
        CustomServer server = (CustomServer)(Object)MinecraftServer.m_129872_((MinecraftServer mserv)->{
            return new CustomServer(mserv,mc,access,packrepository,worldstem,mss,prof,cache,
                    (radius)->ProcessorChunkProgressListener.m_143583_(
                            new StoringChunkProgressListener(radius+0), 
                            (SimpleChunkStatus)->{})
                    );
        });
        ((MinecraftMixin)mc).setIntegratedServer(server);
        // Wait until the server has finished starting up
        try {
            // Polls every 5 ms. Any exception, including an interrupt, ends the wait and the
            // server is returned as it is.
            while(!server.m_129920_())
                Thread.sleep(5);
        }catch (Exception e) {
        }
        
        return server;
    }
    private static WorldStem createStem(Minecraft mc,PackRepository packrepository,LevelSettings settings,WorldGenSettings worldgensettings,WorldGenSettingsComponent prov) {
        try {
            return mc.m_205125_(packrepository,
                    false,
                    settings::m_46934_,
                    (resourceManager,loadedDataPackSources)->{
                        RegistryAccess.Writable registryaccess$writable = RegistryAccess.m_206197_();
                        DynamicOps<JsonElement> dynamicops = RegistryOps.m_206821_(JsonOps.INSTANCE, prov.m_205473_());
                        DynamicOps<JsonElement> dynamicops1 = RegistryOps.m_206813_(JsonOps.INSTANCE, registryaccess$writable, resourceManager);
                        // The settings are encoded and then parsed again with ops bound to the
                        // registry loaded with data packs, so they refer to that registry's
                        // entries. Marking the result stable before parsing keeps the lifecycle
                        // passed to PrimaryLevelData.
                        DataResult<WorldGenSettings> dataresult = WorldGenSettings.f_64600_.encodeStart(dynamicops, worldgensettings).setLifecycle(Lifecycle.stable()).flatMap((json)->{
                            return WorldGenSettings.f_64600_.parse(dynamicops1,json);
                        });
                        WorldGenSettings worldgensettings1 = dataresult.getOrThrow(false, Util.m_137489_("Error reading worldgen settings after loading data packs: ",LOGGER::error));
                        return Pair.of(new PrimaryLevelData(settings, worldgensettings1, dataresult.lifecycle()), registryaccess$writable.m_203557_());
                    }
                    );
        }catch (Exception e) {
            e.printStackTrace();
            packrepository.close();
            return null;
        }
    }
    
    static private LevelStorageSource.LevelStorageAccess createNewWorldDirectory(String folder, Path temp) {
        try {
            LevelStorageSource.LevelStorageAccess access = Minecraft.m_91087_().m_91392_()
                    .m_78260_(folder);
            if(temp!=null) {
                   
                try(Stream<Path> stream = Files.walk(temp)){                                
                    Path worldpack = access.m_78283_(LevelResource.f_78180_);
                    Files.createDirectories(Files.exists(worldpack) ? worldpack.toRealPath() : worldpack);
                    // Files.walk lists a directory before its contents, so parent folders are
                    // copied before the files inside them. The temp root itself is skipped.
                    stream.filter((path)->!path.equals(temp)).forEach((p)->copyBetweenDirs(temp, worldpack, p));
                  
                }
            }   
            return access;
        }catch (Exception e) {
            return null;
        }
    }
    public static void removeTempDataPackDir(Path path) {
        
        if(path!=null) {
            try (Stream<Path> stream = Files.walk(path)) {
                // Reverse order deletes children before their parent directory, since Files.delete
                // fails on a non-empty directory. A file that fails is logged and the rest are
                // still attempted.
                stream.sorted(Comparator.reverseOrder()).forEach((file) -> {
                    try {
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
    /**
     * Despite the names, the second argument is the destination directory and the third is the
     * path being copied. The log line prints them in that order. The exception is rethrown
     * unchecked because the forEach lambda cannot throw IOException.
     */
    private static void copyBetweenDirs(Path basePath, Path source, Path target) {
        try {
            Util.m_137563_(basePath, source, target);
        } catch (IOException ioexception) {
            LOGGER.warn("Failed to copy datapack file from {} to {}", target, source);
            throw new UncheckedIOException(ioexception);
        }
    }
    public void destroyServer(CustomServer server) {
        // Nothing to do when there is no server or when m_129918_ already reports true.
        if(server == null || server.m_129918_())return ;
        if(ServerManager.INSTANCE.isRunning()) {
            ServerManager.INSTANCE.removeTask(null,(T)->{});
      
        }
        server.m_7570_(true);
        ((MinecraftMixin)Minecraft.m_91087_()).setIntegratedServer(null);
    }
    
    private void loadSeed() {
        this.name = this.nameField.m_94155_();
        long seed = makeSeed(this.seedField.m_94155_());
        // A result of 0 means no usable seed, so a random one is drawn. A typed "0" is also
        // replaced this way.
        this.seed = seed==0?new Random().nextLong():seed;
        // The field is rewritten with the number actually used, so parsing it again gives
        // this.seed and not a new random value.
        this.seedField.m_94144_(Long.toString(this.seed));
        
        
        if(settings==null)
            createSettings();
    }
    private void createSettings() {
        CreateNewWorldMixin mixin = (CreateNewWorldMixin)this.prev;
        this.settings = new LevelSettings(name,
                ((GameModeMixin)mixin.getModeButton().m_168883_()).getType(),
                prev.f_100845_, 
                mixin.getDifficulty(), 
                mixin.areCommandsAllowed() && !prev.f_100845_, 
                mixin.getGameRules(),
                mixin.getDataPacks());
        
    }
    
    /**
     * Numeric text parses directly, so "42" gives 42. Any other non-blank text falls back to its
     * hashCode, so the same word always gives the same seed. A result of 0 is treated by loadSeed
     * as no seed.
     */
    public static long makeSeed(String text) {
        try{
            return !StringUtil.m_14408_(text)?Long.parseLong(text):0;
        }catch (NumberFormatException e) {
            return text.hashCode();
        }
    }
    public static File getPreviewFolder() {
        return new File(Minecraft.m_91087_().f_91069_,"saves/Preview");
    }
    public static File getBiomeFolder() {
        return new File(Minecraft.m_91087_().f_91069_,"saves/BiomePreview");
    }
    public static File getMapFolder() {
        return new File(getPreviewFolder(),"previewData");
    }
    public static void removePreview() {
        remove(getPreviewFolder(),false);
    }
    /**
     * With clearParent false the top folder is kept and only its contents are deleted. Nested
     * entries are always deleted.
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
        return seedField.m_94155_();
    }
    public boolean isSubSeedChanged() {
        return !loadedDimensionSeeds.equals(this.dimensionSeed);
    }
    public long getSeed() {
        return seed;
    }
    public String getMapName() {
        return folder;
    }
}
