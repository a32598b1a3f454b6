/*
 * Rasterizes a region's chunks into one mip chain of top-down map images per draw mode. draw
 * creates the images, then for each day-only mode runs each selected chunk through process.
 * process feeds per-column colors, heights and height states into a ChunkRenderer bound to that
 * mode's images, plus a second renderer for the night images when one applies. A renderer is
 * reused across chunks, so setChunk must come first to reset offsets and vote tables, then the
 * per-column setters, then processScale. The drawn chunk cells are then greedy-meshed into
 * rectangles, saved and returned as an upload.
 */
package velrifen.client.map.chunk;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.ints.Int2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import velrifen.MapConfigs;
import velrifen.client.map.GlobalMap;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.texture.NativeAllocator;
import velrifen.client.map.texture.NativeAllocator.NativeImageType;
import velrifen.client.map.utils.DrawMode;
import velrifen.client.map.utils.HeightConfig;
import velrifen.client.map.utils.greedy.GreedyMesher;
import velrifen.client.map.utils.greedy.GridStorage;
import velrifen.client.utils.BlockMappedColors;
import velrifen.common.map.data.MapChunk;
import velrifen.common.utils.misc.MinimapUtils;
import velrifen.common.utils.misc.PosMath;

public class ChunkRenderer {
	
	/**
	 * Images indexed by layer, each half the size of the one before; a null entry turns writes and
	 * reads on that layer into no-ops.
	 */
	NativeImage[] images;
	/**
	 * Pixel position of the current chunk in layer 0: the chunk coordinate modulo 32, times 16, so
	 * a region spans 512 pixels.
	 */
	int xOffset;
	int zOffset;
	int heightRange;
	int minY;
	HeightConfig applyHeight;
	/**
	 * Per downscaled layer (array index = layer-1), maps a cell index to how many times each color
	 * was written into that cell; scaledHeights counts heights the same way and is only filled
	 * under HeightConfig.FULL.
	 */
	Int2ObjectMap<Int2IntLinkedOpenHashMap>[] scaledColors = createMap();
	Int2ObjectMap<Int2IntLinkedOpenHashMap>[] scaledHeights = createMap();
	
	private static Int2ObjectMap<Int2IntLinkedOpenHashMap>[] createMap() {
		Int2ObjectMap<Int2IntLinkedOpenHashMap>[] arr = new Int2ObjectMap[4];
		Arrays.setAll(arr, i -> new Int2ObjectLinkedOpenHashMap<>());
		return arr;
	}
	/**
	 * Height state per column of the current chunk, indexed (z<<4)|x; zero means no shading.
	 */
	int[] heightState = new int[16*16];
	
	public ChunkRenderer(NativeImage[] images) {
		this.images = images;
	}
	
	public void setChunk(MapChunk chunk, HeightConfig applyHeight) {
		this.xOffset = ((chunk.x()) & 31) * 16;
		this.zOffset = ((chunk.z()) & 31) * 16;
		this.minY = chunk.minY();
		this.heightRange = chunk.height();
		this.applyHeight = applyHeight;
		for(int i = 0;i<scaledColors.length;i++) {
			scaledColors[i].clear();
			scaledHeights[i].clear();
		}
		// The renderer is reused for every chunk of a mode, so without this reset stale votes and
		// states would leak into the next chunk's scaled pixels.
		Arrays.fill(heightState, 0);
	}
	
	public boolean isEnd() {
		return this.xOffset >= 495 || this.zOffset >= 495;
	}
	
	public void setColor(int x, int z, int height, int color) {
		int m = scaledColors.length;
		for(int i = 1;i<=m;i++) {
			// At scale i a cell covers 2^i columns per axis; e.g. i=1, x=5, z=3 gives cell
			// (3>>1)*8+(5>>1)=10, and each call adds one vote for its color.
			scaledColors[i-1].computeIfAbsent((z >> i) * (16 >> i) + (x >> i), k -> new Int2IntLinkedOpenHashMap()).addTo(color, 1);
			if(applyHeight == HeightConfig.FULL) {
				scaledHeights[i-1].computeIfAbsent((z >> i) * (16 >> i) + (x >> i), k -> new Int2IntLinkedOpenHashMap()).addTo(height, 1);
			}
		}
		if(applyHeight == HeightConfig.FULL) {
			// Under FULL the layer-0 pixel is the color mixed by 0.35 with a gradient color of the
			// height, normalized over the chunk's vertical range.
			this.setPixel(0, x, z, MinimapUtils.mix(color, MinimapUtils.color((float)(height-this.minY)/heightRange), 0.35F));
		}else {
			this.setPixel(0, x, z, color);
		}
	}
	
	private void setPixel(int layer, int x, int z, int color) {
		if(images[layer]==null)return;
		// The offset is shifted by the layer, so the chunk lands in the matching spot of each
		// smaller image.
		images[layer].setPixelRGBA(x + (this.xOffset >> layer), z + (this.zOffset >> layer), color);
	}
	
	private int getPixel(int x, int z) {
		if(images[0]==null)return -1;
		return images[0].getPixelRGBA(x + this.xOffset, z + this.zOffset);
	}
	
	public void setHeightState(int index, int state) {
		this.heightState[index] = state;
	}
	
	private int getState(int x, int z) {
		int index = ((z & 15) << 4) | (x & 15);
		return heightState[index];
	}
	
	/**
	 * Call only after every column of the chunk is set: layer 0 pixels with a nonzero height state
	 * are shaded regardless of HeightConfig, then layers 1 to images.length-1 are built from the
	 * vote tables.
	 */
	public void processScale() {
		for(int i =0;i<16*16;i++) {
			int x = i % 16;
			int z = i /16;
			int state = this.getState(x, z);
			if(state != 0)this.setPixel(0, x, z, MinimapUtils.applyHeightState(this.getPixel(x, z), state));
			
		}
		int m = images.length;
		for(int i = 1;i<m;i++) {
			this.applyScale(i);
		}
	}
	
	private void applyScale(int layer) {
		int mod = 16 >> layer;
		// Each cell takes the value with the most votes; the comparison is strict, so ties go to
		// the value inserted first in the linked map, e.g. votes red:2 then blue:2 pick red.
		int[] heights = this.applyHeight == HeightConfig.FULL ? new int[mod*mod] : null;
		if(this.applyHeight == HeightConfig.FULL)for(var ent : this.scaledHeights[layer-1].int2ObjectEntrySet()) {
			int max = 0;
			int height = 0;
			for(var sub : ent.getValue().int2IntEntrySet()) {
				int val = sub.getIntValue();
				if(val>max) {
					max = val;
					height = sub.getIntKey();
				}
			}
			heights[ent.getIntKey()] = height;
		}
		
		for(var ent : this.scaledColors[layer-1].int2ObjectEntrySet()) {
			int index = ent.getIntKey();
			int x = index % mod;
			int z = index / mod;
			int max = 0;
			int color = 0;
			for(var sub : ent.getValue().int2IntEntrySet()) {
				int val = sub.getIntValue();
				if(val>max) {
					max = val;
					color = sub.getIntKey();
				}
			}
			if(this.applyHeight == HeightConfig.FULL) {
				this.setPixel(layer, x, z, MinimapUtils.mix(color, MinimapUtils.color((float)(heights[index]-this.minY)/heightRange), 0.35F));
				continue;
			}
			if(this.applyHeight == HeightConfig.STATE) {
				// STATE reads the height state of the cell's top-left full-resolution column, e.g.
				// layer 2 cell (1,3) reads column (4,12).
				this.setPixel(layer, x, z, MinimapUtils.applyHeightState(color, this.getState(x << layer, z << layer)));
				continue;
			}
			this.setPixel(layer, x, z, color);
		}
	}
	
	/**
	 * Returns null and frees the images when no chunk was flagged in toDraw; otherwise returns the
	 * images together with the encoded rectangles of drawn chunk cells.
	 */
	public static MapUpload draw(MapRegion region, List<MapChunk> chunks, long newestChunk, BitSet toDraw, ResourceKey<Level> dimension, BlockAndTintGetter tinter) {
		GridStorage storage = new GridStorage(0);
		Map<DrawMode, NativeImage[]> mappedImages = createImages();
		boolean drawNights = MapConfigs.Client.DRAW_NIGHTS.get();
		for(DrawMode mode : DrawMode.dayOnly()) {
			ChunkRenderer dayRenderer = new ChunkRenderer(mappedImages.get(mode));
			for(MapChunk chunk : chunks) {
				if(!toDraw.get(chunk.regionIndex()))continue;
				storage.set(chunk.regionIndex());
				// A night renderer is built only for block modes, and for map modes when night
				// drawing is enabled, writing into the matching night image set.
				ChunkRenderer.process(mode, tinter, chunk, dayRenderer, mode.isBlock() || (mode.isMap() && drawNights) ? new ChunkRenderer(mappedImages.get(mode.isMap() ? DrawMode.MAP_NIGHT : DrawMode.BLOCK_NIGHT)) : null);
			}
		}
		if(storage.isEmpty()) {
			ClientMapManger.LoadingRegion.cleanup(mappedImages, NativeImageType.RENDER);
			return null;
		}
		LongList list = new LongArrayList();
		// Merges the marked chunk cells into rectangles, each encoded as origin plus size.
		GreedyMesher.meshChunks(storage, (x, z, sx, sz) -> {
			list.add(GreedyMesher.encode(x, z, sx-x, sz-z));
		});
		GlobalMap.INSTANCE.saveMaps(dimension, region.position, newestChunk, mappedImages, list);
		return new MapUpload(region, mappedImages, list);
	}
	
	

	private static void process(DrawMode mode, BlockAndTintGetter tinter, MapChunk chunk, ChunkRenderer dayRenderer, ChunkRenderer nightRenderer) {
		dayRenderer.setChunk(chunk, mode.config());
		if(nightRenderer != null)nightRenderer.setChunk(chunk, mode.config());
		MapChunk.SectionAccessor access = chunk.top();
		if(mode.isBiome()) {
			RegistryAccess registry = Minecraft.getInstance().getConnection().registryAccess();
			access.iterateBiome(registry, pos -> {
				// The biome iterator packs a color and a biome cell index into the two halves of a
				// chunk-position long, read back with the ChunkPos getters; each biome cell covers
				// 4x4 columns.
				int color = ChunkPos.getX(pos);
				int index = ChunkPos.getZ(pos);
				int intx = PosMath.biomeX(index);
				int intz = PosMath.biomeZ(index);
				for(int xx = 0;xx<4;xx++)for(int zz = 0;zz<4;zz++) {
					int id = (zz+intz) << 4 | (xx+intx);
					dayRenderer.setHeightState(id, access.heightState(id));
					dayRenderer.setColor(intx+xx, intz+zz, access.height(id), color);
				}
			});
		}else {
			for(int x = 0;x<16;x++)for(int z = 0;z<16;z++) {
				int index = ((z << 4) | x);
				int state = access.heightState(index);
				dayRenderer.setHeightState(index, state);
				if(nightRenderer != null)nightRenderer.setHeightState(index, state);
				if(mode == DrawMode.HEIGHT) {
					dayRenderer.setColor(x, z, 0, MinimapUtils.color(access.heightP(index)));
				}else if(mode.isBlock()) {
					// Column's cell on the 4x4 biome grid, e.g. x=9, z=6 gives (1<<2)|2 = 6.
					int biomeIndex = ((z>>2)<<2) | (x >> 2);
					int color = BlockMappedColors.INSTANCE.calculateColor(access, index, biomeIndex, tinter, new BlockPos(x + (chunk.x() << 4), access.height(index), z + (chunk.z() << 4)));
					int height = access.height(index);
					dayRenderer.setColor(x, z, height, color);
					// The darkening factor is light/15, floored at 3.5/15, so light 0 gives about
					// 0.23.
					if(nightRenderer != null)nightRenderer.setColor(x, z, height, MinimapUtils.darker(color, Math.max(access.light(index), 3.5F)/15F));
				}else if(mode.isMap()) {
					int color = access.blockColor(index);
					int height = access.height(index);
					dayRenderer.setColor(x, z, height, color);
					if(nightRenderer != null)nightRenderer.setColor(x, z, height, MinimapUtils.darker(color, Math.max(access.light(index), 3.5F)/15F));
				}
			}
		}
		dayRenderer.processScale();
		if(nightRenderer != null)nightRenderer.processScale();
	}
	
	/**
	 * Five layers per top-down mode, from 512 down to 32 pixels square, allocated as RENDER images
	 * so cleanup can free them by that type.
	 */
	private static Map<DrawMode, NativeImage[]> createImages() {
		Map<DrawMode, NativeImage[]> mappedImages = new Object2ObjectLinkedOpenHashMap<>();
		for(DrawMode mode : DrawMode.topDownModes()) {
			NativeImage[] images = new NativeImage[5];
			for(int i = 0;i<images.length;i++) {
				images[i] = NativeAllocator.createImage(512 >> i, "Chunk Renderer", NativeImageType.RENDER);
			}
			mappedImages.put(mode, images);
		}
		return mappedImages;
	}
	
	
	
	
}
