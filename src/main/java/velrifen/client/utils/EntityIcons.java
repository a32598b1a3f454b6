/*
 * Builds and serves a texture atlas of per-entity-type icons and rebuilds it on each resource
 * reload. A reload first reads "hidden" id lists from JSON files under
 * textures/server_map/entities. Off-thread, it then loads one PNG for each registered entity type
 * that is not hidden, plus rotation and unknown sprites, and stitches them. After the preparation
 * barrier, the main thread uploads the atlas and rebuilds the type-to-sprite map. init must run
 * before reload, because reload, loadData and getTexture all use the atlas it creates.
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
import it.unimi.dsi.fastutil.objects.ObjectSets;

import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

import velrifen.ChunkVelrifen;

public class EntityIcons implements PreparableReloadListener {
    /**
     * One shared instance; its state fields are replaced on every reload.
     */
    public static final EntityIcons INSTANCE = new EntityIcons();

    private static final Logger LOGGER = LogUtils.getLogger();

    Gson gson = new Gson();
    TextureAtlas textureAtlas;

    /**
     * Empty until the first reload; loadData swaps in a new set rather than mutating this one.
     */
    Set<ResourceLocation> hiddenIcons = ObjectSets.emptySet();
    /**
     * Cleared and refilled on the main thread by loadData; holds only types whose icon actually
     * loaded.
     */
    Map<ResourceLocation, TextureAtlasSprite> sprites = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Null until the first reload finishes, so getSprite returns null before then.
     */
    TextureAtlasSprite defaultValue;
    TextureAtlasSprite rotation;

    public void init(TextureManager manager) {
        this.textureAtlas = new TextureAtlas(ResourceLocation.fromNamespaceAndPath("chunkpregen", "entity_icons"));
        manager.register(this.textureAtlas.location(), this.textureAtlas);
    }

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier preparationBarrier, ResourceManager manager, ProfilerFiller profilerOne, ProfilerFiller profilerTwo, Executor offthreadExecutor, Executor mainThreadExecutor) {
        // Runs synchronously before any async stage, and the same set feeds both texture gathering
        // and loadData, so both agree on what is hidden.
        Set<ResourceLocation> loadHidden = this.loadHidden(manager);
        // Stitches off-thread with mipmap level 0, waits for sprite upload preparation, passes the
        // barrier, then applies the result on the main thread.
        return CompletableFuture.
                supplyAsync(() -> SpriteLoader.create(this.textureAtlas).stitch(this.loadTextures(loadHidden, manager), 0, offthreadExecutor), offthreadExecutor)
                .thenCompose(SpriteLoader.Preparations::waitForUpload)
                .thenCompose(preparationBarrier::wait)
                .thenAcceptAsync(preparations -> this.loadData(preparations, loadHidden), mainThreadExecutor);
    }

    public boolean isHidden(EntityType<?> entity) {
        // A null type counts as hidden.
        return entity == null || hiddenIcons.contains(EntityType.getKey(entity));
    }

    public TextureAtlasSprite getSprite(EntityType<?> entity) {
        // A type that is absent from the map, such as a hidden one or one without a PNG, falls
        // back to the unknown sprite.
        return entity == null ? this.defaultValue : this.sprites.getOrDefault(EntityType.getKey(entity), this.defaultValue);
    }

    public boolean isMissing(TextureAtlasSprite sprite) {
        // Identity comparison works because getSprite hands back this exact object for every miss.
        return sprite == this.defaultValue;
    }

    public ResourceLocation getTexture() {
        return this.textureAtlas.location();
    }

    public TextureAtlasSprite getRotation() {
        return this.rotation;
    }

    private void loadData(SpriteLoader.Preparations preps, Set<ResourceLocation> hidden) {
        // The atlas must be uploaded before the getSprite lookups below, which read the uploaded
        // sprites.
        this.textureAtlas.upload(preps);
        this.hiddenIcons = hidden;
        this.sprites.clear();
        for(ResourceLocation location : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if(this.hiddenIcons.contains(location)) continue;
            TextureAtlasSprite sprite = this.textureAtlas.getSprite(this.convert(location));
            // Types without an icon of their own keep no entry, so they get the unknown icon.
            if(sprite == null || MissingTextureAtlasSprite.getLocation().equals(sprite.contents().name())) continue;
            this.sprites.put(location, sprite);
        }
        // Looked up after the loop; resolves to the atlas's missing sprite if no unknown texture
        // was found.
        this.defaultValue = this.textureAtlas.getSprite(this.convert(ResourceLocation.tryParse("minecraft:unknown")));
        this.rotation = this.textureAtlas.getSprite(this.convert(ResourceLocation.tryParse("minecraft:rotation")));
    }

    private List<SpriteContents> loadTextures(Set<ResourceLocation> hidden, ResourceManager manager) {
        // These are already converted ids, for example minecraft:server_map/entities/pig.
        List<ResourceLocation> mappedStructures = this.gatherTextures(manager, hidden).toList();
        List<SpriteContents> sprites = new ObjectArrayList<>();
        // The linked set drops duplicate ids while keeping registry order.
        Set<ResourceLocation> locations = new ObjectLinkedOpenHashSet<>(mappedStructures);
        locations.remove(ResourceLocation.tryParse("hidden"));
        for(ResourceLocation location : locations) {
            // For example, minecraft:server_map/entities/pig maps to
            // minecraft:textures/server_map/entities/pig.png.
            ResourceLocation realPath = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "textures/" + location.getPath() + ".png");
            Optional<Resource> resource = manager.getResource(realPath);
            if(resource.isPresent()) {
                SpriteContents result = SpriteResourceLoader.create(SpriteLoader.DEFAULT_METADATA_SECTIONS).loadSprite(location, resource.get());
                if(result != null)
                    sprites.add(result);
            }
            else {
                // A missing PNG is logged and skipped, so that type later resolves to the missing
                // sprite and gets no map entry.
                ChunkVelrifen.LOGGER.info("Couldn't find texture: " + realPath);
            }
        }
        // Always adds the missing sprite, so the atlas has it even when no PNG is found.
        sprites.add(MissingTextureAtlasSprite.create());
        return sprites;
    }

    private Stream<ResourceLocation> gatherTextures(ResourceManager manager, Set<ResourceLocation> hidden) {
        List<ResourceLocation> output = new ObjectArrayList<>();
        for(ResourceLocation entry : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if(hidden.contains(entry)) continue;
            output.add(this.convert(entry));
        }
        // The rotation and unknown sprites are always stitched, even when there are no entity
        // types.
        output.add(this.convert(ResourceLocation.tryParse("minecraft:rotation")));
        output.add(this.convert(ResourceLocation.tryParse("minecraft:unknown")));
        return output.stream();
    }

    private Set<ResourceLocation> loadHidden(ResourceManager manager) {
        Set<ResourceLocation> hidden = new ObjectOpenHashSet<>();
        // Every .json file under this folder, in any namespace, must hold a "hidden" array of
        // entity ids; the ids from all files are merged.
        for(Map.Entry<ResourceLocation, Resource> entry : manager.listResources("textures/server_map/entities", id -> id.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation fileId = entry.getKey();
            try(Reader reader = entry.getValue().openAsReader()) {
                JsonObject object = GsonHelper.fromJson(gson, reader, JsonObject.class);
                for(JsonElement el : object.getAsJsonArray("hidden")) {
                    hidden.add(ResourceLocation.tryParse(el.getAsString()));
                }
            }catch (Exception exception) {
                // A bad file is logged and skipped, but ids added from it before the failure stay.
                // The short name strips the folder, its slash and the five characters of ".json",
                // so mod:textures/server_map/entities/foo.json is reported as mod:foo.
                LOGGER.error("Couldn't parse data file {} from {}", ResourceLocation.fromNamespaceAndPath(fileId.getNamespace(), fileId.getPath().substring("textures/server_map/entities".length() + 1, fileId.getPath().length() - 5)), fileId, exception);
            }
        }
        return hidden;
    }

    public ResourceLocation convert(ResourceLocation location) {
        // Keeps the namespace and prefixes the path, so minecraft:pig becomes
        // minecraft:server_map/entities/pig.
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "server_map/entities/" + location.getPath());
    }
}
