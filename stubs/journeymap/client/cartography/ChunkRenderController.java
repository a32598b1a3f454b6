// Stand-in for JourneyMap's chunk renderer (a plain one): every map type gets each column in the map colour of its top block (night at half brightness);
// the column heights become the chunk's region data.
package journeymap.client.cartography;

import journeymap.client.model.ChunkMD;
import journeymap.client.model.MapType;
import journeymap.client.model.RegionCoord;
import journeymap.client.model.RegionImageCache;
import journeymap.client.model.RegionImageSet;
import journeymap.client.texture.ComparableNativeImage;
import journeymap.common.nbt.RegionData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkRenderController {
	public boolean renderChunk(RegionCoord rCoord, MapType mapType, ChunkMD chunkMd, RegionData regionData) {
		LevelChunk chunk = chunkMd.getChunk();
		RegionImageSet imageSet = RegionImageCache.INSTANCE.getRegionImageSet(rCoord);
		ComparableNativeImage tile = imageSet.getChunkImage(chunkMd, mapType);
		int[] heights = new int[256];
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
				heights[z << 4 | x] = y;
				pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
				int rgb = chunk.getBlockState(pos).getMapColor(chunk, pos).col;
				if (mapType.name() == MapType.Name.night) rgb = rgb >> 1 & 0x7F7F7F;
				tile.setPixelRGBA(x, z, rgb == 0 ? 0 : 0xFF000000 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF);
			}
		}
		imageSet.setChunkImage(chunkMd, mapType, tile);
		CompoundTag data = new CompoundTag();
		data.putIntArray("heights", heights);
		regionData.writeChunk(chunk.getPos(), data);
		return true;
	}
}
