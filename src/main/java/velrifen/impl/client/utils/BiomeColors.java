/*
 * Maps biome ids to packed opaque RGB colors for the minimap. Each reload reads every
 * "chunkpregenerator:minimap/biomes/biome_colors.json" the manager returns, whose entries are
 * keyed by biome id and hold red, green and blue ints. The results replace the lookup map.
 * getBiomeColor answers from that map. For an unlisted biome it derives a color from the Forge
 * BiomeDictionary types, caches it in the same map and flags the id so isColorGuessed can report
 * it until the next reload.
 */
package velrifen.impl.client.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.JsonUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.common.BiomeDictionary;
import net.minecraftforge.common.BiomeDictionary.Type;

import velrifen.ChunkVelrifen;

public class BiomeColors implements IResourceManagerReloadListener {

    public static final BiomeColors INSTANCE = new BiomeColors();

    /**
     * These starting collections hold data only until the first reload, which swaps both fields
     * for fresh synchronized collections rather than clearing them.
     */
    private Map<ResourceLocation, Integer> biomeColors = Object2IntMaps.synchronize(new Object2IntOpenHashMap<>());
    private Set<ResourceLocation> isGuessed = Collections.synchronizedSet(new ObjectOpenHashSet<>());

    @Override
    public void func_110549_a(IResourceManager manager) {
        Map<ResourceLocation, Integer> biomeColors = new HashMap<>();
        Map<String, JsonElement> elements = new HashMap<>();

        final JsonParser parser = new JsonParser();

        try {
            // Entries are put into one map, so when several resources define the same biome, the
            // one read last supplies its color.
            for (IResource resource : manager.func_135056_b(new ResourceLocation("chunkpregenerator", "minimap/biomes/biome_colors.json"))) {
                final JsonObject obj;
                // Try-with-resources closes the reader and the resource even when parsing throws.
                try (IResource res = resource; JsonReader reader = new JsonReader(new InputStreamReader(resource.func_110527_b()))) {
                    obj = parser.parse(reader).getAsJsonObject();
                }

                for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                    final JsonObject colorControl = JsonUtils.func_151210_l(entry.getValue(), entry.getKey());

                    final int red = JsonUtils.func_151215_f(colorControl.get("red"), "red");
                    final int green = JsonUtils.func_151215_f(colorControl.get("green"), "green");
                    final int blue = JsonUtils.func_151215_f(colorControl.get("blue"), "blue");

                    biomeColors.put(new ResourceLocation(entry.getKey()), color(red, green, blue));
                    elements.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Colors guessed under the old data would otherwise stay cached, so the map is replaced
        // whole and the guessed set is reset with it.
        this.biomeColors = Collections.synchronizedMap(biomeColors);
        this.isGuessed = Collections.synchronizedSet(new HashSet<>());

        ChunkVelrifen.LOGGER.info("Loaded [" + biomeColors.size() + "] Biome Colors");
    }

    public boolean isColorGuessed(ResourceLocation id) {
        return isGuessed.contains(id);
    }

    /**
     * computeIfAbsent stores the guessed color, so the guess and the isGuessed entry happen once
     * per id between reloads; holder is used only on that first miss.
     */
    public int getBiomeColor(ResourceLocation biomeId, Biome holder) {
        return biomeColors.computeIfAbsent(biomeId, key -> {
            isGuessed.add(biomeId);
            return guessBiomeColor(holder);
        });
    }

    /**
     * Checks run in order, so a biome tagged both NETHER and FOREST is red, and OCEAN beats SANDY.
     * Untyped or unmatched biomes fall through to grey (139,139,139).
     */
    private static int guessBiomeColor(Biome biome) {
        Set<Type> types = BiomeDictionary.getTypes(biome);

        if (types.contains(Type.NETHER))
            return color(255, 0, 0);
        else if (types.contains(Type.RIVER) || types.contains(Type.OCEAN))
            return color(13, lerpValue(100, 140, 200, MathHelper.func_76131_a(biome.func_185353_n(), -1.0F, 1.0F)), 228);
        else if (types.contains(Type.FOREST) || types.contains(Type.JUNGLE))
            return color(8, 142, 47);
        else if (types.contains(Type.SANDY))
            return color(250, 215, 24);
        else if (types.contains(Type.HILLS) || types.contains(Type.MOUNTAIN))
            return color(69, 69, 69);

        return color(139, 139, 139);
    }

    /**
     * Splits the -1..1 input at zero: -1 gives 100, -0.5 gives lerp(0.5,100,140)=120, 0 gives 140,
     * 0.5 gives lerp(0.5,140,200)=170, 1 gives 200.
     */
    private static int lerpValue(int min, int start, int max, float lerp) {
        return (int) (lerp <= 0 ? lerp(lerp + 1, min, start) : lerp(lerp, start, max));
    }

    private static double lerp(double value, double min, double max) {
        return min + value * (max - min);
    }

    /**
     * Packs ARGB with alpha forced to 255. For example, color(255,0,0) is 0xFFFF0000. Each channel
     * keeps only its low 8 bits, so 256 would wrap to 0.
     */
    private static int color(int r, int g, int b) {
        return 0xFF000000 | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
    }
}
