/*
 * Assigns map icons to structure ids and builds them into one custom GL texture atlas. On reload,
 * gatherTextures reads every "chunkpregenerator:minimap/structures/structure_icons.json" into an
 * ordered id-to-location map. loadData then marks ids whose location is "hidden" and registers a
 * sprite for each other one before the atlas is rebuilt. The rebuild stitches the PNGs, uploads
 * them and points failed sprites at a placeholder. init must run before the first reload, because
 * loadData dereferences textureAtlas, which only init assigns.
 */
package velrifen.impl.client.utils;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.PngSizeInfo;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.JsonUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SideOnly(Side.CLIENT)
public class StructureIcons implements IResourceManagerReloadListener {

    private static final Logger LOGGER = LogManager.getLogger();
    public static final StructureIcons INSTANCE = new StructureIcons();

    private static final ResourceLocation ID = new ResourceLocation("chunkpregenerator", "structure_icons");

    /**
     * Assigned only by init; the same atlas object is cleared and reused on every reload.
     */
    TextureAtlas textureAtlas;
    Set<String> hiddenStructures = new HashSet<>();
    Map<String, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    TextureAtlasSprite defaultValue;
    Gson gson = new Gson();

    public void init(TextureManager manager) {
        this.textureAtlas = new TextureAtlas();
        manager.func_110579_a(ID, this.textureAtlas);
    }

    @Override
    public void func_110549_a(IResourceManager manager) {
        this.loadData(manager, this.gatherTextures(manager));
    }

    public ResourceLocation getTexture() {
        return ID;
    }

    /**
     * A null id also counts as hidden, because the HashSet lookup with null returns false before
     * the null check is reached.
     */
    public boolean isHidden(String id) {
        return this.hiddenStructures.contains(id) || id == null;
    }


    /**
     * Unknown ids fall back to the sprite registered for "unknown". If the JSON has no such entry,
     * that fallback is null.
     */
    public TextureAtlasSprite getSprite(String id) {
        return sprites.getOrDefault(id, defaultValue);
    }

    /**
     * Clearing the atlas registrations first means sprites for ids removed from the JSON are not
     * stitched again.
     */
    private void loadData(IResourceManager manager, Map<String, ResourceLocation> structuresToIcons) {
        this.sprites.clear();
        this.hiddenStructures.clear();

        this.textureAtlas.clear();

        for (Map.Entry<String, ResourceLocation> entry : structuresToIcons.entrySet()) {
            final ResourceLocation value = entry.getValue();

            // This component is the same one getResourceLocation places after "textures/". An
            // entry whose location has it equal to "hidden" gets no sprite and, unless it is
            // "unknown", falls back to the default icon.
            if ("hidden".equals(value.func_110623_a())) {
                this.hiddenStructures.add(entry.getKey());
                continue;
            }

            // Ids that share one location receive the same sprite object, since registerTexture
            // reuses an existing registration.
            this.sprites.put(entry.getKey(), this.textureAtlas.registerTexture(value));
        }

        // Must follow the loop so "unknown" is already registered. The atlas load is last, so
        // every registered sprite is stitched in one pass.
        this.defaultValue = this.sprites.get("unknown");
        this.textureAtlas.load(manager);
    }

    private Map<String, ResourceLocation> gatherTextures(IResourceManager manager) {
        Map<String, ResourceLocation> map = new LinkedHashMap<>();

        try {
            // A LinkedHashMap keeps first-seen order; a later resource that repeats a key replaces
            // its location without moving it.
            for (IResource resource : manager.func_135056_b(new ResourceLocation("chunkpregenerator", "minimap/structures/structure_icons.json"))) {
                try (Reader reader = new BufferedReader(new InputStreamReader(resource.func_110527_b()))) {
                    JsonObject object = JsonUtils.func_193839_a(this.gson, reader, JsonObject.class);

                    for (Map.Entry<String, JsonElement> structureEntry : object.entrySet()) {
                        map.put(structureEntry.getKey(), new ResourceLocation(JsonUtils.func_151206_a(structureEntry.getValue(), structureEntry.getKey())));
                    }
                } catch (Exception exception) {
                    // A bad file is logged and skipped, and entries from other resources are still
                    // used.
                    LOGGER.error("Couldn't parse data file {} from {}", resource.func_177241_a(), resource.func_177240_d(), exception);
                }
            }
        } catch (Exception e) {
            // Covers failures in fetching the resource list itself; whatever was gathered before
            // it is still returned.
            LOGGER.error("Couldn't load structure icon definitions", e);
        }

        return map;
    }

    /**
     * Sprites are registered under their JSON locations and are only given image data and atlas
     * positions when load runs.
     */
    public static class TextureAtlas extends AbstractTexture {
        private Map<ResourceLocation, TextureAtlasSprite> mapRegisteredSprites = new LinkedHashMap<>();
        private Map<ResourceLocation, TextureAtlasSprite> mapUploadedSprites = new LinkedHashMap<>();
        private TextureAtlasSprite missingImage = new AtlasTexture(new ResourceLocation("missingno"));

        @Override
        public void func_110551_a(IResourceManager resourceManager) throws IOException {
            this.load(resourceManager);
        }

        /**
         * The placeholder is filled first because it is stitched and used as the fallback in
         * loadTextures.
         */
        public void load(IResourceManager manager) {
            this.initMissingImage();
            this.func_147631_c();
            this.loadTextures(manager);
        }

        /**
         * Only registrations are dropped; the uploaded map is reset at the start of loadTextures.
         */
        public void clear() {
            this.mapRegisteredSprites.clear();
        }

        private void loadTextures(IResourceManager manager) {
            this.mapUploadedSprites.clear();
            // The same value bounds both atlas width and height.
            final int size = Minecraft.func_71369_N();

            Stitcher stitcher = new Stitcher(size, size, 0, 0);

            for (Map.Entry<ResourceLocation, TextureAtlasSprite> entry : this.mapRegisteredSprites.entrySet()) {
                TextureAtlasSprite sprite = entry.getValue();

                // The sprite name round-trips to its location, so
                // "chunkpregenerator:icons/village" opens
                // "chunkpregenerator:textures/icons/village.png".
                try (IResource resource = manager.func_110536_a(this.getResourceLocation(sprite))) {
                    PngSizeInfo info = PngSizeInfo.func_188532_a(resource);
                    sprite.func_188538_a(info, false);

                    // A second resource is opened for the pixel load instead of reusing the one
                    // the size info was read from; finally closes it even when loading throws.
                    IResource newResource = manager.func_110536_a(getResourceLocation(sprite));

                    try {
                        sprite.func_188539_a(newResource, 1);
                    } finally {
                        IOUtils.closeQuietly(newResource);
                    }

                    stitcher.func_110934_a(sprite);
                } catch (Exception e) {
                    // A failing sprite is printed and left out of the stitcher, so the loop below
                    // links it to the placeholder.
                    e.printStackTrace();
                }
            }

            // The placeholder is stitched on every load, so it is always present in the atlas.
            stitcher.func_110934_a(this.missingImage);
            stitcher.func_94305_f();

            TextureUtil.func_180600_a(this.func_110552_b(), 0, stitcher.func_110935_a(), stitcher.func_110936_b());

            for (TextureAtlasSprite sprite : stitcher.func_94309_g()) {
                // The key is rebuilt from the sprite name, which equals the registration key
                // because AtlasTexture names itself with the location's string form.
                this.mapUploadedSprites.put(new ResourceLocation(sprite.func_94215_i()), sprite);
                TextureUtil.func_147955_a(sprite.func_147965_a(0), sprite.func_94211_a(), sprite.func_94216_b(), sprite.func_130010_a(), sprite.func_110967_i(), false, false);
            }

            // A registered sprite missing from the uploaded map, such as one whose PNG failed to
            // load, gets func_94217_a with the placeholder.
            for (Map.Entry<ResourceLocation, TextureAtlasSprite> entry : this.mapRegisteredSprites.entrySet()) {
                if (this.mapUploadedSprites.containsKey(entry.getKey()))
                    continue;

                entry.getValue().func_94217_a(this.missingImage);
            }
        }

        /**
         * Returns the existing sprite for a location already registered, so repeated icons are
         * stitched once.
         */
        public TextureAtlasSprite registerTexture(ResourceLocation location) {
            return this.mapRegisteredSprites.computeIfAbsent(location, AtlasTexture::new);
        }

        private ResourceLocation getResourceLocation(TextureAtlasSprite sprite) {
            ResourceLocation spriteLocation = new ResourceLocation(sprite.func_94215_i());
            return new ResourceLocation(spriteLocation.func_110624_b(), String.format("%s/%s%s", "textures", spriteLocation.func_110623_a(), ".png"));
        }

        /**
         * Gives the placeholder its 16 values and a single frame holding one level, built from
         * TextureUtil.field_110999_b.
         */
        private void initMissingImage() {
            int[] imageData = TextureUtil.field_110999_b;
            this.missingImage.func_110966_b(16);
            this.missingImage.func_110969_c(16);
            this.missingImage.func_110968_a(Lists.newArrayList(new int[][][]{{imageData}}));
        }
    }

    /**
     * Lets sprites be created straight from a ResourceLocation, using its string form as the
     * sprite name.
     */
    private static class AtlasTexture extends TextureAtlasSprite {

        public AtlasTexture(ResourceLocation spriteName) {
            super(spriteName.toString());
        }
    }
}
