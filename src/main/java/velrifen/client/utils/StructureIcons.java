/*
 * Maps structure ids to icon sprites in a client texture atlas and rebuilds that mapping on each
 * resource reload. JSON files under minimap/structures pair a structure id with an icon location
 * or with hidden. Reload reads them, stitches the named PNGs into the atlas off the main thread
 * and waits for the reload barrier. Then, on the main thread, it uploads the atlas and refills the
 * sprite map and hidden set. init must run before reload, since reload and getTexture use the
 * atlas it creates.
 */
package velrifen.client.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;

import velrifen.ChunkVelrifen;

@OnlyIn(Dist.CLIENT)
public class StructureIcons implements PreparableReloadListener {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Single shared listener; its atlas, sprites and hidden set are rewritten by loadData on the
     * main thread and read through the getters.
     */
    public static final StructureIcons INSTANCE = new StructureIcons();
    TextureAtlas textureAtlas;
    Gson gson = new Gson();
    Set<ResourceLocation> hiddenStructures = new ObjectOpenHashSet<>();
    Map<ResourceLocation, TextureAtlasSprite> sprites = new Object2ObjectLinkedOpenHashMap<>();
    TextureAtlasSprite defaultValue;


    public void init(TextureManager manager) {
        textureAtlas = new TextureAtlas(ResourceLocation.fromNamespaceAndPath("pregen_expansion", "structure_icons"));
        manager.register(textureAtlas.location(), textureAtlas);
    }

    /**
     * The JSON files are read on the calling thread before any async work starts, and that map is
     * what loadData later walks to look up sprites.
     */
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller profilerOne, ProfilerFiller profilerTwo, Executor offthreadExecutor, Executor mainThreadExecutor) {
        Map<ResourceLocation, ResourceLocation> mapped = this.gatherTextures(manager);

        return CompletableFuture.supplyAsync(
                        () -> {
                            SpriteLoader loader = SpriteLoader.create(this.textureAtlas);
                            return loader.stitch(loadTextures(mapped, manager), 0, offthreadExecutor);
                        }, offthreadExecutor)
                .thenCompose(SpriteLoader.Preparations::waitForUpload)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(preparations -> this.loadData(preparations, mapped), mainThreadExecutor);
    }

    public ResourceLocation getTexture() {
        return this.textureAtlas.location();
    }

    public boolean isHidden(ResourceLocation id) {
        // A null id counts as hidden.
        return this.hiddenStructures.contains(id) || id == null;
    }

    public TextureAtlasSprite getSprite(ResourceLocation id) {
        // Unknown ids get defaultValue, which is null when no file maps minecraft:unknown.
        return this.sprites.getOrDefault(id, this.defaultValue);
    }

    private void loadData(SpriteLoader.Preparations preps, Map<ResourceLocation, ResourceLocation> structuresToIcons) {
        // Upload comes first so the getSprite calls below see the newly stitched sprites.
        this.textureAtlas.upload(preps);
        this.sprites.clear();
        this.hiddenStructures.clear();

        for(Map.Entry<ResourceLocation, ResourceLocation> entry : structuresToIcons.entrySet()) {
            ResourceLocation value = entry.getValue();

            // An icon path of "hidden" marks the structure as not shown
            if(value.getPath().equals("hidden")) {
                this.hiddenStructures.add(entry.getKey());
                continue;
            }

            this.sprites.put(entry.getKey(), this.textureAtlas.getSprite(value));
        }
        // The key is a structure id, not an icon location, so a default exists only if some JSON
        // entry maps minecraft:unknown to a visible icon.
        this.defaultValue = this.sprites.get(ResourceLocation.parse("minecraft:unknown"));
    }

    private List<SpriteContents> loadTextures(Map<ResourceLocation, ResourceLocation> images, ResourceManager manager) {
        Map<ResourceLocation, ResourceLocation> mappedStructures = this.gatherTextures(manager);

        List<SpriteContents> sprites = new ObjectArrayList<>();
        // The missing-texture sprite is always stitched in, so the atlas has a sprite even when
        // every icon file is absent.
        sprites.add(MissingTextureAtlasSprite.create());

        Set<ResourceLocation> locations = new ObjectLinkedOpenHashSet<>(mappedStructures.values());
        // Parsing without a namespace yields minecraft:hidden, so only that marker value is
        // dropped from the textures to load.
        locations.remove(ResourceLocation.parse("hidden"));

        for (ResourceLocation location : locations) {
            // Icon minecraft:icon/village is read from minecraft:textures/icon/village.png but
            // keeps the name minecraft:icon/village, which is the key loadData passes to the
            // atlas.
            ResourceLocation realPath = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "textures/" + location.getPath() + ".png");

            Optional<Resource> resource = manager.getResource(realPath);

            if(resource.isPresent()) {
                SpriteContents result = SpriteResourceLoader.create(SpriteLoader.DEFAULT_METADATA_SECTIONS).loadSprite(location, resource.get());

                if(result != null) {
                    sprites.add(result);
                }
                continue;
            }
            // Missing files are only logged; their structures still get an atlas lookup in
            // loadData.
            ChunkVelrifen.LOGGER.info("Couldn't find texture: " + realPath);
        }
        return sprites;
    }

    private Map<ResourceLocation, ResourceLocation> gatherTextures(ResourceManager manager) {
        Map<ResourceLocation, ResourceLocation> map = new Object2ObjectLinkedOpenHashMap<>();

        // Lists every .json file under minimap/structures across all namespaces.
        FileToIdConverter fileIo = FileToIdConverter.json("minimap/structures");
        for (Map.Entry<ResourceLocation, Resource> entry : fileIo.listMatchingResources(manager).entrySet()) {
            ResourceLocation fileId  = entry.getKey();
            ResourceLocation fileLocation = fileIo.fileToId(fileId);

            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject object = GsonHelper.fromJson(this.gson, reader, JsonObject.class);

                for (Map.Entry<String, JsonElement> structureEntry : object.entrySet()) {
                    // Each file is one object such as {"minecraft:mineshaft":
                    // "minecraft:icon/mine"}; a later file or entry with the same structure id
                    // replaces the earlier one. A value that is not a JSON primitive, or an
                    // invalid id, throws and ends that file, keeping the entries already added.
                    map.put(ResourceLocation.parse(structureEntry.getKey()), ResourceLocation.parse(GsonHelper.convertToString(structureEntry.getValue(), structureEntry.getKey())));
                }
            } catch (Exception exception) {
                LOGGER.error("Couldn't parse data file {} from {}", fileLocation, fileId, exception);
            }
        }

        return map;
    }
}
