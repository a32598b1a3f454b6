/*
 * Derives a single map colour for each block state from the textures of its baked model, and
 * caches the result. calculateColor chooses an IColorProvider by the block's registry namespace,
 * using VanillaColorProvider when none is registered, and passes getColor to it as the lookup for
 * base colours. When a colour is missing, getColor computes it through fetchSprite, countPixels
 * and mapColors: the most frequent non-transparent pixel colour across the model's sprites wins,
 * with the state's pregen map colour as the fallback. A resource reload recomputes every cached
 * state in place.
 */
package velrifen.client.utils;

import it.unimi.dsi.fastutil.ints.Int2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.client.model.data.ModelData;

import velrifen.ChunkVelrifen;
import velrifen.base.mixins.common.chunk.BlockStateMixin;
import velrifen.client.map.utils.providers.IColorProvider;
import velrifen.client.map.utils.providers.VanillaColorProvider;
import velrifen.common.map.data.MapChunk;
import velrifen.common.utils.misc.DeltaTimer;

public class BlockMappedColors implements ResourceManagerReloadListener{
	public static final BlockMappedColors INSTANCE = new BlockMappedColors();
	Object2IntMap<BlockState> colorMap = Object2IntMaps.synchronize(new Object2IntOpenHashMap<>());
	Map<String, IColorProvider> colorProviders = new Object2ObjectOpenHashMap<>();
	
	public void registerColorProvider(String name, IColorProvider provider) {
		// Names that are not valid resource namespaces are dropped without notice. Registering the
		// same name again replaces the earlier provider.
		if(!ResourceLocation.isValidNamespace(name))
			return;
		colorProviders.put(name, provider);
	}
	

	@Override
	public void onResourceManagerReload(ResourceManager manager) {
		ChunkVelrifen.LOGGER.info("Loading Block Colors");
		DeltaTimer timer = new DeltaTimer();
		timer.start();
		// The synchronized wrapper locks on itself, so holding it keeps getColor away from the map
		// while entries are rewritten. Only states already cached are recomputed here; any others
		// are computed on their first request.
		synchronized(colorMap) {
			for(Object2IntMap.Entry<BlockState> entry : colorMap.object2IntEntrySet()) {
				entry.setValue(this.computeColor(entry.getKey()));
			}
		}
		timer.finish();
		ChunkVelrifen.LOGGER.info("Completing Server Map Colors in " + timer.getLastValue() + "ms (Loaded [" + this.colorMap.size() + "] Colors)");
	}
	
	public int calculateColor(MapChunk.SectionAccessor accessor, int index, int biomeIndex, BlockAndTintGetter tinter, BlockPos actualPos) {
		BlockState state = accessor.block(index);
		// The lookup key is the namespace of the block's registry id, so one provider covers every
		// block in that namespace.
		return colorProviders.getOrDefault(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace(), VanillaColorProvider.INSTANCE).calculateColor(state, accessor, index, biomeIndex, tinter, actualPos, this::getColor);
	}
	
	public int getColor(BlockState state) {
		return this.colorMap.computeIfAbsent(state, (ToIntFunction<BlockState>) this::computeColor);
	}
	
	protected int computeColor(BlockState state) {
		List<TextureAtlasSprite> result = this.fetchSprite(state);
		Map<TextureAtlasSprite, Int2IntMap> spriteColors = new Object2ObjectLinkedOpenHashMap<>();
		// A sprite listed several times is counted again on each occurrence but stored once,
		// because the identical result overwrites the same key.
		result.forEach(sprite -> {
			this.countPixels(sprite, spriteColors);
		});
		
		return mapColors(state, result, spriteColors);
	}
	
	protected int mapColors(BlockState state, List<TextureAtlasSprite> sprites, Map<TextureAtlasSprite, Int2IntMap> colorFetcher) {
		Int2IntLinkedOpenHashMap colorsum = new Int2IntLinkedOpenHashMap();
		for(TextureAtlasSprite sprite : sprites) {
			// This loop walks the list rather than the map, so a sprite used by several quads adds
			// its pixels once per quad and carries more weight in the vote.
			colorFetcher.get(sprite).forEach(colorsum::addTo);
		}
		if(colorsum.isEmpty()) {
			// When there are no usable sprite pixels, for example with a missing model or a render
			// shape other than MODEL, the state's pregen map colour at low brightness is used as a
			// single vote.
			colorsum.put(((BlockStateMixin)state).getPregenColor().calculateRGBColor(MapColor.Brightness.LOW), 1);
		}
		int sum = 0;
		int color = 0;
		for(Int2IntMap.Entry colorEntry : Int2IntMaps.fastIterable(colorsum)) {
			int count = colorEntry.getIntValue();
			// The strict comparison keeps the first colour reached in insertion order when counts
			// tie. For example, counts of A 10, B 10 and C 4 pick A.
			if(count > sum) {
				sum = count;
				color = colorEntry.getIntKey();
			}
		}
		
		return color;
	}
	
    private List<TextureAtlasSprite> fetchSprite(BlockState state) {
    	Minecraft mc = Minecraft.getInstance();
    	BakedModel model = mc.getModelManager().getBlockModelShaper().getModelManager().getModel(BlockModelShaper.stateToModelLocation(state));
    	List<TextureAtlasSprite> output = new ObjectArrayList<>();
    	try {
    		// Only upward-facing quads and quads with no direction are collected. If reading quads
    		// fails, the error is printed and the sprites gathered so far are returned.
    		if (model != mc.getModelManager().getMissingModel() && state.getRenderShape() == RenderShape.MODEL) {
                this.addQuads(state, model, Direction.UP, quad -> this.addTextures(quad, output));
                this.addQuads(state, model, null, quad -> this.addTextures(quad, output));
            }
    	}catch (Exception e) {
			e.printStackTrace();
		}
        return output;
    }
    
	private void countPixels(TextureAtlasSprite sprite, Map<TextureAtlasSprite, Int2IntMap> map) {
		Int2IntLinkedOpenHashMap colorsum = new Int2IntLinkedOpenHashMap();
		SpriteContents contents = sprite.contents();
		int width = contents.width();
		for (int x = 0; x < width; x++) {
            int height = contents.height();
            for (int y = 0; y < height; y++) {
                // Only frame 0 is read, so an animated texture contributes its first frame only.
                int color = sprite.getPixelRGBA(0, x, y);
                // The arithmetic shift yields zero only when the top alpha byte is zero, so only
                // fully transparent pixels are skipped; partly transparent pixels are counted.
                if(color >> 24 != 0x00) {
                	colorsum.addTo(color, 1);
                }
            }
        }
		map.put(sprite, colorsum);
	}
	
	
	private void addTextures(BakedQuad quad, List<TextureAtlasSprite> output) {
        // Sprites that are null or are the missing texture are not added, so they cast no votes.
        if (quad.getSprite() == null
                || MissingTextureAtlasSprite.getLocation().equals(quad.getSprite().contents().name()))
            return;
        output.add(quad.getSprite());
    }
    
    private void addQuads(BlockState state, BakedModel model, Direction dir, Consumer<BakedQuad> result) {
    	if(model == null) {
    		return;
    	}
        // Every chunk render layer is queried, and a new random source is created for each query.
        for(RenderType type : RenderType.chunkBufferLayers()) {
        	model.getQuads(state, dir, RandomSource.create(), ModelData.EMPTY, type).forEach(result);
        }
    }
}
