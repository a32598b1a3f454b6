/*
 * Takes a 16x16 column snapshot of a chunk: surface map colors, biome ids and colors, heights and
 * grayscale height colors. It can write that snapshot to two fixed-layout records and rebuild it
 * from them. Building from a live chunk samples each column once. finalizeHeightData later shades
 * block colors by comparing neighbouring heights. handleTask writes the records at offsets from
 * the file provider, and createChunkDataFromBuffer reads them back in the same field order.
 * getData picks which 256-entry array a view draws.
 */
package velrifen.client.preview.data;

import java.awt.Color;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.material.MapColor;

import velrifen.client.preview.PreviewScreen;
import velrifen.client.preview.data.tasks.ITask;
import velrifen.client.preview.texture.DisplayTexture;
import velrifen.client.preview.world.IFileProvider;
import velrifen.client.preview.world.IHeightProvider;
import velrifen.client.utils.BiomeColors;

/**
 * A collection of data taken from a chunk, which can be retrieved later. It does not hold a reference to the actual chunk.
 */
public class ChunkData implements ITask
{
	/**
	 * Two solid 256-pixel fills for the progress view, indexed by chunkFinished in getData: 0 for
	 * unfinished, 1 for finished.
	 */
	public static final int[][] DATA = createArray();
	public static final int     OPAQUE_BLACK = 0xFF_00_00_00;

	boolean slimeChunk;
	boolean chunkFinished;
	int     minY;
	int     maxY;
	int     x;
	int     z;

	/**
	 * One byte per column at index z*16+x. The map color id sits in the upper six bits and the
	 * shade in the low two bits (0 none, 1 darker, 2 brighter). Readers mask with 0xFF so ids of
	 * 32 and above are not sign-extended.
	 */
	byte[] blockIds = new byte[256];
	/**
	 * One biome id per 4x4 group of columns at (z>>2)*4+(x>>2); for example, column x=5, z=9 uses
	 * entry 9.
	 */
	int[]  biomeIds = new int[16];

	int[] height       = new int[256];
	int[] blockColors  = new int[256];
	int[] biomeColors  = new int[256];
	int[] heightColors = new int[256];

	private ChunkData()
	{

	}

	public ChunkData(ChunkAccess chunk, long seed, boolean roof)
	{
		this.slimeChunk = WorldgenRandom.seedSlimeChunk(chunk.getPos().x, chunk.getPos().z, seed, 987234911L).nextInt(10) == 0;
		this.chunkFinished = chunk.getPersistedStatus() == ChunkStatus.FULL;
		this.minY = chunk.getMinBuildHeight();
		this.maxY = chunk.getHeight();
		this.x = chunk.getPos().x;
		this.z = chunk.getPos().z;

		for(int x = 0;x < 16;x++)
		{
			for(int z = 0;z < 16;z++)
			{
				int index = z * 16 + x;

				// In roof mode y is one above the first non-air block found scanning down from
				// y=64; otherwise it is the WORLD_SURFACE heightmap, so the sampled block at y-1
				// is the topmost one.
				int y = roof ? findLowestBlock(chunk, this.x * 16 + x, this.z * 16 + z) : chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE).getFirstAvailable(x, z);

				// Noise biomes are stored per 4-block cell, so block coordinates are shifted right
				// by 2.
				Holder<Biome> holder = chunk.getNoiseBiome(this.x * 16 + x >> 2, y >> 2, this.z * 16 + z >> 2);

				Biome biome = holder.value();
				this.biomeIds[(z >> 2) << 2 | (x >> 2)] = PreviewScreen.REGISTRY.getId(biome);
				this.biomeColors[index] = BiomeColors.INSTANCE.getBiomeColor(PreviewScreen.REGISTRY.getKey(biome), holder);
				BlockPos blockPos = new BlockPos(this.x * 16 + x, y - 1, this.z * 16 + z);
				BlockState state = chunk.getBlockState(blockPos);
				this.blockIds[index] = (byte) ((state.isAir() ? MapColor.NONE.id : state.getMapColor(chunk, blockPos).id) << 2);
				// This is the unshaded color; finalizeHeightData may replace it once neighbour
				// heights are known.
				this.blockColors[index] = MapColor.byId((blockIds[index] & 0xFF) >> 2).calculateRGBColor(MapColor.Brightness.LOW);

				this.height[index] = roof ? findLowestFluid(chunk, this.x * 16 + x, this.z * 16 + z) : chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR).getFirstAvailable(x, z);
				// Height is scaled into 0..1 over the build range: with minY -64 and height 384, a
				// height of 128 gives 192/384 = 0.5, which becomes gray 128.
				this.heightColors[index] = color((float) (height[index] - chunk.getMinBuildHeight()) / chunk.getHeight());
				// The biome view keeps 65% of the biome color and blends in 35% of the height
				// gray.
				this.biomeColors[index] = mix(biomeColors[index], heightColors[index], 0.35f);
			}
		}
	}
	
	/**
	 * Steps down from y=64 while the block is air and above the minimum build height. It returns
	 * the position just above the block where it stopped, so an all-air column gives minY+1.
	 */
	private int findLowestBlock(ChunkAccess chunk, int x, int z)
	{
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, 64, z);
		while(chunk.getBlockState(mutable).isAir() && mutable.getY() > chunk.getMinBuildHeight())
			mutable.move(Direction.DOWN);
		return mutable.getY() + 1;
	}
	
	/**
	 * Steps down over air and blocks that do not block motion, such as fluids or plants. It
	 * returns the y of the block it stops on, not one above it as findLowestBlock does.
	 */
	private int findLowestFluid(ChunkAccess chunk, int x, int z)
	{
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, 64, z);
		while(mutable.getY() > chunk.getMinBuildHeight())
		{
			BlockState state = chunk.getBlockState(mutable);
			if(state.isAir() || !state.blocksMotion())
				mutable.move(Direction.DOWN);
			else
				break;
		}
		return mutable.getY();
	}
	
	public long getPosition()
	{
		return ChunkPos.asLong(this.x, this.z);
	}
	
	/**
	 * Groups chunks into 32x32 regions; the arithmetic shift floors negatives, so chunk x=-1 falls
	 * in region -1.
	 */
	public long getRegion()
	{
		return ChunkPos.asLong(this.x >> 5, this.z >> 5);
	}

	public int getX()
	{
		return x;
	}

	public int getZ()
	{
		return z;
	}

	public boolean isSlimeChunk()
	{
		return slimeChunk;
	}

	public boolean isDone()
	{
		return chunkFinished;
	}

	public int[] getHeights()
	{
		// Returns the live array, which is empty for data loaded without a height record.
		return height;
	}
	
	public Biome getBiome(int index)
	{
		return PreviewScreen.REGISTRY.byId(biomeIds[index]);
	}

	/**
	 * Retrieves chunk data, dependent on the view
	 */
	public int[] getData(int view)
	{
		// A view with the sign bit set shows the progress fill. Otherwise 1 selects biome colors,
		// 2 height colors, and any other value block colors.
		if((view & 0x80000000) != 0)
			return DATA[this.chunkFinished ? 1 : 0];
		
		switch(view)
		{
			case 1:
				return this.biomeColors;
			case 2:
				return this.heightColors;
			default:
				return this.blockColors;
		}
	}

	/**
	 * Once the heights of at least the surrounding 2 chunks are known, this will create shading information
	 */
	public void finalizeHeightData(IHeightProvider provider)
	{
		for(int x = 0;x < 16;x++)
		{
			for(int z = 0;z < 16;z++)
			{
				int xPos = this.x * 16 + x, zPos = this.z * 16 + z;
				int index = z * 16 + x;
				
				// Columns whose color is NONE are left unshaded. For the rest, darker is tested
				// before brighter. When neither applies, the color and shade bits stay as they
				// were.
				if((blockIds[index] & 0xFF) >> 2 != MapColor.NONE.id) // Check that the map color is not none
				{
					if(isDarker(xPos, zPos, provider))
						blockIds[index] = (byte) ((blockIds[index] & ~0x03) | 1);
					else if(isBrigther(xPos, zPos, provider))
						blockIds[index] = (byte) ((blockIds[index] & ~0x03) | 2);
					else
						continue;
					
					// Rebuilds the color from the updated byte the same way
					// createChunkDataFromBuffer does, so live and loaded chunks look alike.
					int colorData = blockIds[index] & 0xFF;
					int color = MapColor.byId(colorData >> 2).calculateRGBColor(MapColor.Brightness.LOW);
					
					if((colorData & 3) == 1)
						color = darker(color, 0.8f);
					else if((colorData & 3) == 2)
						color = brighter(color, 0.8f);
					
					blockColors[index] = color;
				}
			}
		}
	}

	@Override
	public void handleTask(FileChannel chunkData, FileChannel heightData, IFileProvider provider) throws IOException
	{
		provider.setChunkProgress(this.x, this.z, this.chunkFinished);
		
		// Chunk record: version byte 1, x, z, minY and maxY as shorts, a flag byte (bit 0 slime,
		// bit 1 finished), 256 block bytes and 16 biome ints, 334 bytes in all.
		ByteBuffer buffer = ByteBuffer.allocate((int) IFileProvider.FileType.CHUNK_DATA.getOffset());
		buffer.put((byte) 1)
		      .putInt(this.x)
		      .putInt(this.z)
		      .putShort((short) this.minY)
		      .putShort((short) this.maxY)
		      .put((byte) ((this.slimeChunk ? 1 : 0) | (this.chunkFinished ? 2 : 0)));
		buffer.put(this.blockIds);
		for(int i = 0;i < 16;i++)
			buffer.putInt(this.biomeIds[i]);
		// Flip limits the write to the bytes actually put, starting from the beginning.
		buffer.flip();
		
		chunkData.position(provider.getOrCreate(this.x, this.z, IFileProvider.FileType.CHUNK_DATA));
		chunkData.write(buffer);
		
		// Height record: a marker byte 1 followed by 256 heights as shorts.
		buffer = ByteBuffer.allocate((int) IFileProvider.FileType.HEIGHT_DATA.getOffset());
		buffer.put((byte) 1);
		for(int i = 0;i < 256;i++)
			buffer.putShort((short) this.height[i]);
		buffer.flip();
		
		heightData.position(provider.getOrCreate(this.x, this.z, IFileProvider.FileType.HEIGHT_DATA));
		heightData.write(buffer);
	}

	/**
	 * Reads x first, so the chunk buffer must already be past the leading version byte. The height
	 * buffer starts at its marker byte.
	 */
	public static ChunkData createChunkDataFromBuffer(ByteBuffer chunkData, ByteBuffer heightData)
	{
		ChunkData data = new ChunkData();
		data.x = chunkData.getInt();
		data.z = chunkData.getInt();
		data.minY = chunkData.getShort();
		data.maxY = chunkData.getShort();
		// get() sign-extends, but only the low two bits are tested.
		int flags = chunkData.get();
		data.slimeChunk = (flags & 1) != 0;
		data.chunkFinished = (flags & 2) != 0;
		chunkData.get(data.blockIds);
		
		for(int i = 0;i < 256;i++)
		{
			int colorData = data.blockIds[i] & 0xFF;
			int color = MapColor.byId(colorData >> 2).calculateRGBColor(MapColor.Brightness.LOW);
			if((colorData & 3) == 1)
				color = darker(color, 0.8f);
			else if((colorData & 3) == 2)
				color = brighter(color, 0.8f);
			data.blockColors[i] = color;
		}

		for(int i = 0;i < 16;i++)
			data.biomeIds[i] = chunkData.getInt();
		
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for(int x = 0;x < 16;x++)
		{
			for(int z = 0;z < 16;z++)
			{
				pos.set(data.x * 16 + x, 64, data.z * 16 + z);
				Holder<Biome> holder = PreviewScreen.REGISTRY.asHolderIdMap().byId(data.biomeIds[(z >> 2) << 2 | (x >> 2)]); 
				Biome subBiome = holder.value();
				data.biomeColors[z << 4 | x] = BiomeColors.INSTANCE.getBiomeColor(PreviewScreen.REGISTRY.getKey(subBiome), holder);
			}
		}
		
		int i = heightData.get();
		// A marker of zero or less means no height record. Heights become empty, height colors
		// opaque black, and biome colors stay unblended.
		if(!(i > 0))
		{
			data.height = new int[0];
			Arrays.fill(data.heightColors, OPAQUE_BLACK);
		}
		else
		{
			for(int j = 0;j < data.height.length;j++)
			{
				int k = heightData.getShort();
				data.height[j] = k;
				// maxY holds the chunk's height span taken in the constructor, so this matches the
				// live normalization there.
				data.heightColors[j] = color((float) (k - data.minY) / (float) data.maxY);
				data.biomeColors[j] = mix(data.biomeColors[j], data.heightColors[j], 0.35f);
			}
		}
		return data;
	}
	
	public static int color(float rgba)
	{
		// Rounds a 0..1 fraction to a gray level: 0.5 gives 128, that is 0xFF808080.
		int value = (int) (rgba * 255f + 0.5f);
		return 0xFF_00_00_00 | (value << 16) | (value << 8) | value; 
	}
	
	/**
	 * Per-channel linear blend, alpha included: a red of 200 mixed with 100 at 0.35 gives 130+35 =
	 * 165.
	 */
	public static int mix(int a, int b, float value)
	{
		float f1 = 1 - value;
		float f2 = value;
		int r = (int) (((a >> 16) & 0xFF) * f1 + ((b >> 16) & 0xFF) * f2);
		int g = (int) (((a >> 8) & 0xFF) * f1 + ((b >> 8) & 0xFF) * f2);
		int b2 = (int) ((a & 0xFF) * f1 + (b & 0xFF) * f2);
		int a2 = (int) (((a >> 24) & 0xFF) * f1 + ((b >> 24) & 0xFF) * f2);
		
		return (a2 & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b2 & 0xFF);
	}
	
	protected boolean isDarker(int x, int z, IHeightProvider map)
	{
		// The neighbours default to base, so a missing neighbour compares equal and adds no shade.
		int base = map.get(x, z, 0);
		return isEnoughSmaller(base, map.get(x, z + 1, base)) || isEnoughSmaller(base, map.get(x + 1, z, base));
	}

	protected boolean isBrigther(int x, int z, IHeightProvider map)
	{
		int base = map.get(x, z, 0);
		return isEnoughBigger(base, map.get(x + 1, z, base)) || isEnoughBigger(base, map.get(x, z + 1, base));
	}
	
	protected boolean isEnoughBigger(int base, int other)
	{
		// True only when other is higher by 1 to 3 blocks; bigger steps and equal heights give
		// false.
		return base >= other ? false : (other - base <= 3);
	}
	
	protected boolean isEnoughSmaller(int base, int other)
	{
		return base <= other ? false : (base - other <= 3);
	}
	
	public static int darker(int color, float percent)
	{
		// Scales each RGB channel and keeps alpha; at 0.8 a channel of 200 becomes 160.
		int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = (color) & 0xFF;
		r = Math.max(0, (int) (r * percent));
		g = Math.max(0, (int) (g * percent));
		b = Math.max(0, (int) (b * percent));
		return (color & 0xFF_00_00_00) | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}
	
	public static int brighter(int color, float percent)
	{
		int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = (color) & 0xFF;
		// For 0.8, i is 5. Black becomes (5,5,5), and nonzero channels under 5 are raised to 5 so
		// dividing still lifts them.
		int i = (int) (1.0 / (1.0 - percent));
		
		if(r == 0 && g == 0 && b == 0)
			return (color & 0xFF_00_00_00) | (i & 0xFF) << 16 | (i & 0xFF) << 8 | (i & 0xFF);
		
		if(r > 0 && r < i)
			r = i;
		if(g > 0 && g < i)
			g = i;
		if(b > 0 && b < i)
			b = i;
		
		// Divides each channel by percent, capped at 255: at 0.8 a channel of 100 becomes 125.
		return (color & 0xFF_00_00_00)
				| Math.min(255, (int)(r / percent)) << 16 
				| Math.min(255, (int)(g / percent)) << 8
				| Math.min(255, (int)(b / percent));
		
	}
	
	static int[][] createArray()
	{
		int[][] data = new int[2][256];
		Arrays.fill(data[0], DisplayTexture.sortColors(Color.RED.darker().getRGB())); // not finished
		Arrays.fill(data[1], DisplayTexture.sortColors(Color.GREEN.getRGB())); // done
		return data;
	}

}
