/*
 * Draws one dimension's preview into a square image and saves it as a PNG. Each known chunk is
 * copied in with its block origin shifted by the block radius, so the map's centre lands in the
 * image's middle. Slime chunks and structure markers are then blended over it. The overlays come
 * from copies taken in the constructor, but chunk colours are read live through the WorldData.
 */
package velrifen.client.preview.data.tasks;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.File;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import velrifen.client.preview.PreviewScreen;
import velrifen.client.preview.ScreenshotScreen;
import velrifen.client.preview.data.ChunkData;
import velrifen.client.preview.texture.DisplayTexture;
import velrifen.client.preview.world.WorldData;
import velrifen.client.utils.StructureIcons;
import velrifen.common.structures.StructureRef;

/**
 * Writes one view of one dimension's preview, one pixel per block, as a PNG into the folder, with
 * the slime chunk and structure overlays the entry asks for.
 */
public class CreateScreenshotTask implements Runnable
{
	/**
	 * Indexed by the entry's type, clamped to 0..2 for the file name, so type 5 is saved as
	 * "heights".
	 */
	static final String[] VIEWS = {"blocks", "biomes", "heights"};
	WorldData data;
	File folder;
	ScreenshotScreen.ScreenshotEntry entry;
	Set<ResourceLocation> spammy;
	List<StructureRef> structures;
	LongList slimeChunks;
	
	/**
	 * Takes copies of the overlays, since the client thread keeps changing them.
	 */
	public CreateScreenshotTask(WorldData data, File folder, ScreenshotScreen.ScreenshotEntry entry, Set<ResourceLocation> spammy)
	{
		this.data = data;
		this.folder = folder;
		this.entry = entry;
		this.spammy = Set.copyOf(spammy);
		this.structures = new ObjectArrayList<>(data.getStructures());
		this.slimeChunks = new LongArrayList(data.getSlimeChunks());
	}
	
	@Override
	public void run()
	{
		// The radius is counted in chunks; a radius of 100 gives 1600 blocks and a 3200-pixel
		// image, and chunk -100 starts at pixel 0.
		int radius = data.getRadius() * 16;
		int size = radius * 2;
		try(NativeImage image = new NativeImage(size, size, true))
		{
			for(int x = -data.getRadius();x < data.getRadius();x++)
			{
				for(int z = -data.getRadius();z < data.getRadius();z++)
				{
					ChunkData chunk = data.getData(x, z);
					if(chunk == null)
						continue;
					int[] colors = chunk.getData(entry.getType());
					// Colours are indexed z * 16 + x inside the chunk, so i & 15 is the column and
					// i >> 4 the row.
					for(int i = 0;i < 256;i++)
						image.setPixelRGBA(x * 16 + radius + (i & 15), z * 16 + radius + (i >> 4), colors[i]);
				}
			}
			if(entry.showSlimeChunks())
			{
				for(int i = 0;i < slimeChunks.size();i++)
				{
					long pos = slimeChunks.getLong(i);
					blend(image, ChunkPos.getX(pos) * 16 + radius, ChunkPos.getZ(pos) * 16 + radius, 16, PreviewScreen.SLIME_COLOR);
				}
			}
			if(entry.showStructures())
			{
				for(StructureRef ref : structures)
				{
					if(StructureIcons.INSTANCE.isHidden(ref.getId()) || (!entry.showSpam() && spammy.contains(ref.getId())))
						continue;
					int[] bounds = ref.getBounds();
					// The marker is a 32-pixel square centred between bounds[0] and bounds[3] on x
					// and bounds[2] and bounds[5] on z.
					int x = bounds[0] + (bounds[3] - bounds[0]) / 2 + radius;
					int z = bounds[2] + (bounds[5] - bounds[2]) / 2 + radius;
					blend(image, x - 16, z - 16, 32, 0x805A5A5A);
				}
			}
			ResourceLocation dim = data.getDimension().location();
			// The dimension name is flattened the same way MapDataManager names its folders.
			image.writeToFile(new File(folder, dim.getNamespace() + "_" + dim.getPath().replaceAll("[/.-]", "_") + "_" + VIEWS[Math.min(2, Math.max(0, entry.getType()))] + ".png"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Lays an ARGB colour with its alpha over a square of the image; pixels outside are left out.
	 */
	private static void blend(NativeImage image, int x, int z, int size, int argb)
	{
		// The image stores ABGR, so the colour is reordered first; the alpha comes from the top
		// byte, so 0x80 gives about 0.5.
		int color = DisplayTexture.sortColors(argb);
		float alpha = (argb >>> 24) / 255F;
		for(int xOff = Math.max(0, x);xOff < Math.min(image.getWidth(), x + size);xOff++)
		{
			for(int zOff = Math.max(0, z);zOff < Math.min(image.getHeight(), z + size);zOff++)
			{
				// The mixed pixel is always written fully opaque.
				image.setPixelRGBA(xOff, zOff, 0xFF000000 | ChunkData.mix(image.getPixelRGBA(xOff, zOff), color, alpha) & 0xFFFFFF);
			}
		}
	}
}
