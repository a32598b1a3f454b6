/*
 * Loads biome map colours from JSON resources under "minimap/biomes" and returns a packed colour
 * for each biome id. For ids that no file defines, it falls back to a guess based on tags. Each
 * reload builds a new map locally and then swaps it in along with an empty guessed set, so guesses
 * cached during the previous load are dropped and recomputed on demand. getBiomeColor caches each
 * guess on first lookup and records the id, so isColorGuessed can report it.
 */
package velrifen.client.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.Tags;

import velrifen.ChunkVelrifen;

public class BiomeColors extends SimpleJsonResourceReloadListener {
	public static final BiomeColors INSTANCE = new BiomeColors();

	private Object2IntMap<ResourceLocation> biomeColors = Object2IntMaps.synchronize(new Object2IntOpenHashMap<>());
	private Set<ResourceLocation> isGuessed = Collections.synchronizedSet(new ObjectOpenHashSet<>());

	public BiomeColors() {
		super(new Gson(), "minimap/biomes");
		this.biomeColors.defaultReturnValue(0xFF0000FF);
	}

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> result, ResourceManager manager, ProfilerFiller profiler) {
		Object2IntMap<ResourceLocation> biomeColors = new Object2IntOpenHashMap<>();
		// Each file is an object of the form "biome id": {"red", "green", "blue"}. When an id
		// appears in several files, the entry iterated last is kept.
		for (JsonElement element : result.values()) {
			JsonObject obj = GsonHelper.convertToJsonObject(element, "Root");
			for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
				JsonObject colorControl = GsonHelper.convertToJsonObject(entry.getValue(), entry.getKey());
				int red = GsonHelper.convertToInt(colorControl.get("red"), "red");
				int green = GsonHelper.convertToInt(colorControl.get("green"), "green");
				int blue = GsonHelper.convertToInt(colorControl.get("blue"), "blue");

				biomeColors.put(ResourceLocation.tryParse(entry.getKey()), color(red, green, blue));
			}
		}
		// The new map does not inherit the default set in the constructor, so it is set again
		// before the swap.
		biomeColors.defaultReturnValue(0xFF0000FF);
		this.biomeColors = Object2IntMaps.synchronize(biomeColors);
		this.isGuessed = Collections.synchronizedSet(new ObjectOpenHashSet<>());
		ChunkVelrifen.LOGGER.info("Loaded ["+biomeColors.size()+"] Biome Colors");
	}

	public boolean isColorGuessed(ResourceLocation id) {
		return this.isGuessed.contains(id);
	}

	public int getBiomeColor(ResourceLocation biomeId, Holder<Biome> holder) {
		// computeIfAbsent runs the guess once per unknown id and stores the result, so later calls
		// return the cached value. Ids loaded from JSON never enter isGuessed.
		return this.biomeColors.computeIfAbsent(biomeId, (Object2IntFunction<ResourceLocation>) key -> {
			this.isGuessed.add(biomeId);
			return guessBiomeColor(holder);
		});
	}

	private static int guessBiomeColor(Holder<Biome> biomeHolder) {
		if (biomeHolder == null)
			return color(0, 0, 0);

		// Checks run in order and the first matching tag wins; for example, a biome tagged both
		// cave and forest gets the cave grey. A null holder gives opaque black.
		if (biomeHolder.is(Tags.Biomes.IS_CAVE))
			return color(139, 139, 139);

		if (biomeHolder.is(BiomeTags.IS_NETHER))
			return color(255, 0, 0);

		if (biomeHolder.is(BiomeTags.IS_RIVER)
				|| biomeHolder.is(BiomeTags.IS_OCEAN))
			return color(13, lerpValue(100, 140, 200, Mth.clamp(biomeHolder.value().getBaseTemperature(), -1, 1)), 228);

		if (biomeHolder.is(BiomeTags.IS_FOREST)
				|| biomeHolder.is(BiomeTags.IS_TAIGA))
			return color(8, 142, 47);

		if (biomeHolder.is(Tags.Biomes.IS_DESERT))
			return color(250, 215, 24);

		if (biomeHolder.is(BiomeTags.IS_HILL)
				|| biomeHolder.is(BiomeTags.IS_MOUNTAIN))
			return color(69, 69, 69);

		return color(139, 139, 139);
	}

	private static int lerpValue(int min, int start, int max, float lerp) {
		// The range is split at zero. Inputs at or below zero are shifted up by one and
		// interpolated from min to start; positive inputs are interpolated from start to max. The
		// result is truncated to an int.
		return (int) (lerp <= 0 ? Mth.lerp(lerp + 1, min, start) : Mth.lerp(lerp, start, max));
	}

	private static int color(int r, int g, int b) {
		// Packs full alpha into the top byte, followed by blue, green and red from high to low.
		// For example, color(13, 170, 228) gives 0xFFE4AA0D.
		return 0xFF_00_00_00 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | (r & 0xFF);
	}
}
