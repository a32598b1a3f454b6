/*
 * Builds a texture atlas of map icons from resource packs and serves sprites by key. JSON files
 * under servermap/icons map icon keys to texture ids. On reload, the mapping is gathered, the
 * referenced textures are stitched on the off-thread executor, and the chain waits for the upload
 * and the reload barrier. Then, on the main thread, it uploads the atlas and rebuilds the
 * key-to-sprite map. init must run first because it creates the atlas that reload, getTexture and
 * loadData use. Lookups of unknown keys fall back to the sprite registered under
 * chunkpregen:unknown.
 */
package velrifen.client.map.texture;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

import velrifen.ChunkVelrifen;

public class IconAtlas implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Single shared instance; WaypointStorage uses it to validate icons.
     */
    public static final IconAtlas INSTANCE = new IconAtlas();

    TextureAtlas textureAtlas;
    Gson gson = new Gson();
    /**
     * Keyed by the JSON keys, not the texture ids; insertion order follows the files, and
     * getKnownIcons preserves it.
     */
    Map<ResourceLocation, TextureAtlasSprite> sprites = new Object2ObjectLinkedOpenHashMap<>();

    /**
     * Null until the first reload finishes, and still null if no file defines the key
     * chunkpregen:unknown.
     */
    TextureAtlasSprite defaultValue;

    public void init(TextureManager manager) {
        textureAtlas = new TextureAtlas(ResourceLocation.fromNamespaceAndPath("chunkpregen", "server_map_icons"));
        manager.register(textureAtlas.location(), textureAtlas);
    }

    public ResourceLocation getTexture() {
        return textureAtlas.location();
    }

    public TextureAtlasSprite getIcon(ResourceLocation key) {
        return sprites.getOrDefault(key, defaultValue);
    }

    public ResourceLocation missing() {
        // Requires defaultValue to be set; before a successful reload that found
        // chunkpregen:unknown, this throws NullPointerException.
        return defaultValue.contents().name();
    }

    public List<ResourceLocation> getKnownIcons() {
        // Returns a copy, so callers can keep it across later reloads.
        return new ObjectArrayList<>(sprites.keySet());
    }

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller profilerOne, ProfilerFiller profilerTwo, Executor offthreadExecutor, Executor mainThreadExecutor) {
        Map<ResourceLocation, ResourceLocation> mapped = gatherTextures(manager);
        // Order matters: stitch off-thread, wait for the sprite upload, pass the barrier so other
        // listeners are prepared, then install the results on the main thread where GL upload is
        // allowed.
        return CompletableFuture.supplyAsync(() -> SpriteLoader.create(this.textureAtlas).stitch(loadTextures(mapped, manager), 0, offthreadExecutor), offthreadExecutor).thenCompose(SpriteLoader.Preparations::waitForUpload).thenCompose(barrier::wait).thenAcceptAsync(preparations -> loadData(preparations, mapped), mainThreadExecutor);
    }

    private void loadData(SpriteLoader.Preparations preps, Map<ResourceLocation, ResourceLocation> structuresToIcons) {
        textureAtlas.upload(preps);
        // Clearing before refilling drops keys whose files vanished from the resource packs.
        sprites.clear();
        for (Map.Entry<ResourceLocation, ResourceLocation> entry : structuresToIcons.entrySet()) {
            sprites.put(entry.getKey(), textureAtlas.getSprite(entry.getValue()));
        }
        defaultValue = sprites.get(ResourceLocation.tryParse("chunkpregen:unknown"));
    }

    private List<SpriteContents> loadTextures(Map<ResourceLocation, ResourceLocation> images, ResourceManager manager) {
        Map<ResourceLocation, ResourceLocation> mappedStructures = gatherTextures(manager);
        //Add missing texture
        List<SpriteContents> sprites = new ObjectArrayList<>();
        // The missing-texture sprite is always stitched, so the atlas has it even when no icon
        // file loads.
        sprites.add(MissingTextureAtlasSprite.create());

        // The set collapses texture ids shared by several keys, so each image is loaded once.
        Set<ResourceLocation> locations = new ObjectLinkedOpenHashSet<>(mappedStructures.values());
        // "hidden" parses to minecraft:hidden and is never loaded as a texture.
        locations.remove(ResourceLocation.parse("hidden"));
        for (ResourceLocation location : locations) {
            // An id like chunkpregen:icons/village resolves to
            // chunkpregen:textures/icons/village.png.
            ResourceLocation realPath = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "textures/" + location.getPath() + ".png");
            Optional<Resource> resource = manager.getResource(realPath);
            if (resource.isPresent()) {
                SpriteContents result = SpriteResourceLoader.create(SpriteLoader.DEFAULT_METADATA_SECTIONS).loadSprite(location, resource.get());
                if (result != null) {
                    sprites.add(result);
                }
            } else {
                // Absent images are logged and skipped; their keys then resolve to whatever the
                // atlas returns for an unknown sprite.
                ChunkVelrifen.LOGGER.info("Couldn't find texture: " + realPath);
            }
        }

        return sprites;
    }

    private Map<ResourceLocation, ResourceLocation> gatherTextures(ResourceManager manager) {
        Map<ResourceLocation, ResourceLocation> map = new Object2ObjectLinkedOpenHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry : manager.listResources("servermap/icons", path -> path.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation fileId = entry.getKey();
            // Strips the "servermap/icons/" prefix and the 5-character ".json" suffix, so
            // servermap/icons/vanilla.json becomes ns:vanilla; it is used only in the error log.
            ResourceLocation fileLocation = ResourceLocation.fromNamespaceAndPath(fileId.getNamespace(), fileId.getPath().substring("servermap/icons".length() + 1, fileId.getPath().length() - 5));
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject object = GsonHelper.fromJson(gson, reader, JsonObject.class);
                for (Map.Entry<String, JsonElement> structureEntry : object.entrySet()) {
                    // Each key maps to a string value; a key repeated in a later file overwrites
                    // the earlier one, and a failing file keeps the entries read before the error.
                    map.put(ResourceLocation.parse(structureEntry.getKey()), ResourceLocation.parse(GsonHelper.convertToString(structureEntry.getValue(), structureEntry.getKey())));
                }
            } catch (Exception exception) {
                LOGGER.error("Couldn't parse data file {} from {}", fileLocation, fileId, exception);
            }
        }
        return map;
    }

}
