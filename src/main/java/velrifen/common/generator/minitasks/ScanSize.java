/*
 * Finds connected islands of existing chunks in one dimension and reports a block-coordinate area
 * and a suggested size for each. update is a step machine that advances at most one stage per
 * call. Step 0 lists the region files, and step 1 reads each file's chunk presence into collected
 * for about 50 ms per call. Steps 2 and 3 submit mapIslands and then shapeIslands to a shared
 * executor and poll the Future. Step 4 prints the results, clears all state and returns false;
 * collected, islands and shapes pass from stage to stage, and each background stage starts only
 * after the previous one is done.
 */
package velrifen.common.generator.minitasks;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPriorityQueue;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.common.utils.misc.TrackedRegionFile;

public class ScanSize extends BaseScanTask {
	
	ExecutorService processor = ChunkVelrifen.CHUNK_PROCESS_QUEUE;
	
	List<Path> filesToProcess = new ObjectArrayList<Path>();
	int step = 0;
	int processed = 0;
	
	int lastFive;
	/**
	 * Maps a region key to a 1024-bit set of present chunks, with bit index (localX<<5)|localZ;
	 * scanForIslands empties it as it flood fills.
	 */
	Long2ObjectMap<BitSet> collected = new Long2ObjectLinkedOpenHashMap();
	List<IslandObject> islands = new ObjectArrayList();
	List<IslandShape> shapes = new ObjectArrayList();
	
	RegionStorageInfo info;
	
	/**
	 * Non-null while a background stage has been submitted and not yet seen as done.
	 */
	Future<?> awaitingResult;
	
	public ScanSize(ResourceKey<Level> dimension, UUID source) {
		super(dimension, source);
	}


	@Override
	public void interrupt() {
	}

	@Override
	public boolean update(long startTime) {
		
		if(this.step==0) {
			this.filesToProcess.addAll(this.getRegionFiles());
			this.step = 1;
			this.info = new RegionStorageInfo(this.getAccess().getLevelId(), this.dimension, "chunk");
			return true;
		}
		else if(this.step == 1) {
			// Reads files until 50 ms have passed since startTime or none are left; processed
			// points at the next unread file, so the next call resumes there.
			while(System.currentTimeMillis()-startTime < 50 && this.processed < this.filesToProcess.size()) {
				this.processChunk(this.filesToProcess.get(this.processed++));
				// Percent done, rounded down: 13 of 40 files gives 32.
				int newProgress = (int)(this.processed/(float)this.filesToProcess.size()*100F);
				if(newProgress - this.lastFive >= 5) {
					this.lastFive = newProgress;
					sendMessage(TextUtil.translate("mini_task.chunk_pregen.age_scan.progress", TextUtil.NUMBERS.format(newProgress)).plainCopy().withStyle(ChatFormatting.AQUA));
				}
			}
			
			if(this.processed == this.filesToProcess.size()) {
				this.sendMessage(TextUtil.translate("mini_task.chunk_pregen.size_scan.files"));
				this.step = 2;
			}
			
			return true;
		}
		else if(this.step ==2) {
			// The first call submits the job and later calls only poll; isDone also turns true
			// when the job ended with an exception.
			if(this.awaitingResult == null)
				this.awaitingResult = this.processor.submit(this::mapIslands);
			else if(this.awaitingResult.isDone())
			{
				this.sendMessage(TextUtil.translate("mini_task.chunk_pregen.size_scan.isolation"));
				this.awaitingResult = null;
				this.step = 3;
			}
			
			return true;
		}
		else if(this.step ==3) {
			if(this.awaitingResult == null)
				this.awaitingResult = this.processor.submit(this::shapeIslands);
			else if(this.awaitingResult.isDone())
			{
				this.awaitingResult = null;
				this.step = 4;
			}
			
			return true;
		}
		else { // step == 4
			this.sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.size_scan.islands",TextUtil.NUMBERS.format(this.shapes.size())));
			
			for(IslandShape shape : this.shapes) {
				// An island too small for any chunk with 11 neighbours each way has no bounds to show.
				if(shape.total == 0)
					continue;
				this.sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.size_scan.area"));
				this.sendForceMessage(this.from(shape).withStyle(ChatFormatting.GOLD));
				this.sendForceMessage(this.to(shape).withStyle(ChatFormatting.GOLD));
				this.sendForceMessage(TextUtil.empty());
				
				// The suggestion is half the smaller span minus 4, in chunks: x from 0 to 40 and z
				// from 0 to 30 give 16 and 11, so 11 is shown.
				int minX = ((shape.maxX-shape.minX)>>1)-4;
				int minZ = ((shape.maxZ-shape.minZ)>>1)-4;
				
				this.sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.size_scan.suggestion",TextUtil.NUMBERS.format(Math.min(minX, minZ))));
			}
			
			
			this.collected.clear();
			this.islands.clear();
			this.shapes.clear();
			return false;
		}
	}
	
	private MutableComponent from(IslandShape shape) {
		// Multiplying by 16 turns chunk bounds into the block coordinates of the near corner.
		return TextUtil.translate("mini_task.chunk_pregen.size_scan.from", TextUtil.NUMBERS.format(shape.minX*16), TextUtil.NUMBERS.format(shape.minZ*16));
	}
	
	private MutableComponent to(IslandShape shape) {
		// Adding 16 reaches past the last block of the far chunk, so maxX 9 gives 160.
		return TextUtil.translate("mini_task.chunk_pregen.size_scan.to", TextUtil.NUMBERS.format(shape.maxX*16 + 16), TextUtil.NUMBERS.format(shape.maxZ*16 + 16));
	}

	@Override
	public boolean hasClientOverlay() {
		return false;
	}

	@Override
	public byte getClientDataId() {
		return 0;
	}

	@Override
	public void writeData(FriendlyByteBuf buffer) {
		
	}
	
	/**
	 * For each island, processIsland picks a rectangle of regions and createShape keeps the chunks
	 * inside it that have enough neighbours; an island for which processIsland gives null adds no
	 * shape.
	 */
	private void shapeIslands() {
		for(IslandObject obj : this.islands) {
			LongSet set = this.processIsland(obj);
			
			if(set == null)
				continue;
			
			this.shapes.add(this.createShape(set, obj));
		}
	}
	
	/**
	 * Works in region coordinates. For each region of the island, fullest first, meshEntry grows
	 * the largest rectangle of island regions that has this region as its lowest x and z corner;
	 * the largest area wins, and earlier regions win ties. obj::contains only tests that a region
	 * key is present, so a region holding a single chunk still counts. The result is the set of
	 * region keys inside the winner, or null when the island has no regions.
	 */
	private LongSet processIsland(IslandObject obj) {
		/*
		 * First step is comparing the regional bounds
		 */
		int[] largest = null;
		
		long largestPos= 0;
		int largestSum = 0;
		for(Long2ObjectMap.Entry<BitSet>  entry : obj.getSortedRegions()) {
			int[] bounds = meshEntry(entry.getLongKey(), (pos,xOffset,zOffset) -> {
				return ChunkPos.asLong(ChunkPos.getX(pos)+xOffset, ChunkPos.getZ(pos)+zOffset);
			}, obj::contains);
			
			int sum = bounds[0]*bounds[1];
			if(sum > largestSum) {
				largestSum = sum;
				largestPos = entry.getLongKey();
				largest = bounds;
			}
			
		}
		
		if(largest == null)
			return null;
		
		LongSet result = new LongOpenHashSet();
		
		int xOff = ChunkPos.getX(largestPos);
		int zOff = ChunkPos.getZ(largestPos);
		
		int xSize = largest[0];
		int zSize = largest[1];
		
		for(int x=0;x<xSize;++x) { for(int z=0;z<zSize;++z) {
			result.add(ChunkPos.asLong(xOff+x, zOff+z));
		}}
		
		return result;
	}
	
	/**
	 * Keeps the island's chunks that lie in validRegions and also have chunks 1 to 11 steps away
	 * in each of the four axis directions, which is what hasArea checks with range 12.
	 */
	private IslandShape createShape(LongSet validRegions, IslandObject obj) {
		IslandShape shape = new IslandShape();
		
		for(Iterator<Long2ObjectMap.Entry<BitSet>> iterator = obj.visited.long2ObjectEntrySet().iterator();iterator.hasNext();) {
			Long2ObjectMap.Entry<BitSet> entry = iterator.next();
			long pos = entry.getLongKey();
			
			if(!validRegions.contains(pos))
				continue;
			
			// Shifting left by 5 gives the region's first chunk; bit i then maps to x offset i/32
			// and z offset i%32, which matches the layout in collected.
			int x = ChunkPos.getX(pos)<<5;
			int z = ChunkPos.getZ(pos)<<5;
			BitSet set = entry.getValue();
			
			for(int i=0;i<1024;++i) {
				if(set.get(i)) {
					int xOff = x+(i/32);
					int zOff = z+(i%32);
					
					if(obj.hasArea(xOff, zOff, 12))
						shape.append(xOff, zOff);
				}
			}
		}
		
		return shape;
	}
	
	private void mapIslands() {		
		this.scanForIslands(this.collected, this.islands);
	}
	
	/**
	 * Repeatedly seeds a breadth-first flood fill from the first present chunk left in results and
	 * follows the four axis neighbours. Each chunk reached is cleared from results and added to
	 * the island, so each chunk ends up in one island and the loop ends once results is empty.
	 */
	private void scanForIslands(Long2ObjectMap<BitSet> results,List<IslandObject> areas) {
		while(!results.isEmpty()) {
			Long2ObjectMap.Entry<BitSet> entry = results.long2ObjectEntrySet().iterator().next();
			long nextPos = entry.getLongKey();
			int nextLocalPos = entry.getValue().nextSetBit(0);
			
			if(nextLocalPos == -1) {
				results.remove(nextPos);
				continue;
			}
			
			IslandObject obj = new IslandObject();
			
			LongPriorityQueue todo = new LongArrayFIFOQueue();
			
			// The seed chunk is the region coordinate times 32 plus the local offset: region (1,0)
			// with bit 33 gives chunk (33,1).
			todo.enqueue(ChunkPos.asLong((ChunkPos.getX(nextPos)<<5)+(nextLocalPos/32), (ChunkPos.getZ(nextPos)<<5)+(nextLocalPos%32)));
			
		
			while(!todo.isEmpty()) {
				long pos = todo.dequeueLong();
				
				int x = ChunkPos.getX(pos);
				int z = ChunkPos.getZ(pos);
							
				// A chunk can be queued twice before it is visited; the second copy has already
				// been cleared, so it is skipped here.
				if(!this.contains(results, x,z))
					continue;
				
				this.clear(results,x,z);
				obj.append(x,z);
				
				for(int xOff = -1; xOff <=1; xOff+=2) {
					if(this.contains(results,x+xOff,z))
						todo.enqueue(ChunkPos.asLong(x+xOff,z));
				}
				
				for(int zOff = -1; zOff <=1; zOff+=2) {
					if(this.contains(results,x,z+zOff))
						todo.enqueue(ChunkPos.asLong(x,z+zOff));
				}
			}
			
			
			
			
			areas.add(obj);
		}
	}
	
	private boolean contains(Long2ObjectMap<BitSet> results, int x, int z) {
		BitSet set = results.get(ChunkPos.asLong(x>>5,z>>5));
		
		// For example, x -1 and z 33 read region (-1,1) at local (31,1), which is bit 993.
		return set != null ? set.get(((x&31)<<5)|(z&31)) : false;
	}
	
	private void clear(Long2ObjectMap<BitSet> results, int x, int z) {
		BitSet set = results.get(ChunkPos.asLong(x>>5,z>>5));
		
		if(set == null)
			return;
		
		set.clear(((x&31)<<5)|(z&31));
		
		// Removing emptied regions is what lets the outer loop in scanForIslands end.
		if(set.isEmpty())
			results.remove(ChunkPos.asLong(x>>5,z>>5));
	}
	
	
	private void processChunk(Path regionFile) {
		ChunkPos pos = this.getRegionPosition(regionFile);
		
		if(pos == null)
			return;

		try (TrackedRegionFile file = new TrackedRegionFile(this.info,regionFile, regionFile.getParent())) {
			file.closeQuietly();
			
			BitSet set = new BitSet(32*32);
			
			for(int i=0;i<1024;++i) {
				if(file.hasChunk(new ChunkPos(i/32,i%32)))
					set.set(i);
			}
			
			this.collected.put(pos.toLong(),set);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	public static class IslandObject {
		Long2ObjectMap<BitSet> visited = new Long2ObjectLinkedOpenHashMap();
		long count = 0;
		int minX = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		
		public void append(int x, int z) {
			this.visited.computeIfAbsent(ChunkPos.asLong(x>>5, z>>5), key -> new BitSet(32*32)).set(((x&31)<<5)|(z&31));
			this.minX = Math.min(x, this.minX);
			this.minZ = Math.min(z, this.minZ);
			this.maxX = Math.max(x, this.maxX);
			this.maxZ = Math.max(z, this.maxZ);
			++this.count;
		}
		
		/**
		 * Marks all 1024 chunks of the region that contains x,z and widens the max bounds to 32
		 * beyond x and z.
		 */
		public void appendRegion(int x, int z) {
			this.visited.computeIfAbsent(ChunkPos.asLong(x>>5, z>>5), key -> new BitSet(32*32)).set(0,1024);
			this.minX = Math.min(x, this.minX);
			this.minZ = Math.min(z, this.minZ);
			this.maxX = Math.max(x+32, this.maxX);
			this.maxZ = Math.max(z+32, this.maxZ);
			this.count += 32*32;
		}
		
		
		
		public List<Long2ObjectMap.Entry<BitSet>> getSortedRegions() {
			List<Long2ObjectMap.Entry<BitSet>> result = new ObjectArrayList(this.visited.long2ObjectEntrySet());
			// Regions with more present chunks come first; List.sort is stable, so ties keep
			// insertion order.
			result.sort(Comparator.comparing(Map.Entry::getValue,Comparator.comparingInt(BitSet::cardinality).reversed()));
			return result;
		}
		
		/**
		 * Takes a region key, not a chunk key.
		 */
		public boolean contains(long pos) {
			return this.visited.containsKey(pos);
		}
		
		/**
		 * Checks only the four axis lines at offsets 1 to range-1, not the diagonals or the full
		 * square.
		 */
		public boolean hasArea(int x, int z, int range) {
			for(int i=1;i<range;++i) {
				if(!this.hasChunk(x+i, z) || !this.hasChunk(x-i, z) || !this.hasChunk(x, z+i) || !this.hasChunk(x, z-i))
					return false;
			}
			
			return true;
		}
		
		public boolean hasChunk(int x, int z) {
			BitSet set = this.visited.get(ChunkPos.asLong(x>>5, z>>5));
			
			return set != null ? set.get((x&31)<<5 | z&31) : false;
		}
	}
	
	/**
	 * Chunk bounds and count of the accepted chunks; when total is 0, the bounds keep their
	 * extreme start values.
	 */
	public static class IslandShape {
		int minX = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		long total = 0;
		
		public void append(int x, int z) {
			this.minX = Math.min(x, this.minX);
			this.minZ = Math.min(z, this.minZ);
			this.maxX = Math.max(x, this.maxX);
			this.maxZ = Math.max(z, this.maxZ);
			++this.total;
		}
	}

	private interface Offset<T> {
		
		public T offset(T input,int xOffset,int zOffset);
		
	}
	
	/**
	 * Returns the larger of the two rectangles; equal areas pick the z-first one.
	 */
	public static <T> int[] meshEntry(T input,Offset<T> offset, Predicate<T> validator) {
		int[] xMesh = meshX(input, offset, validator);
		int[] zMesh = meshZ(input, offset, validator);
		
		return xMesh[0]*xMesh[1] > zMesh[0]*zMesh[1] ? xMesh : zMesh;
	}
	
	/*
	 * Returns the rectangle size {x, z} grown along x first
	 */
	public static <T> int[] meshX(T input,Offset<T> offset, Predicate<T> validator) {
		// The input itself is never tested; x grows while probes at offsets 1, 2 and so on pass.
		// Each later row z is scanned from column 0. At the first failing column, the method
		// either returns the size so far or cuts the width to that column, whichever gives more
		// area; it cuts when the narrower rectangle, one row taller, beats the current area.
		int xSize = 1;
		while(true) {
			T probe = offset.offset(input, xSize, 0);
			
			if(validator.test(probe))
				++xSize;
			else
				break;
		}
		
		int zSize = 1;
		while(true) {
			int failure = 0;
			int newSize = 0;
			for(newSize = 0;newSize < xSize;++newSize) {
				T probe = offset.offset(input, newSize, zSize);
				
				if(!validator.test(probe)) {
					// Example: width 5 and row 1 fails at column 3; 2*3=6 beats 5*1=5, so the
					// width becomes 3. If row 2 then fails at column 0, 3*0 does not beat 3*2, and
					// {3,2} is returned.
					failure = (zSize+1)*newSize > xSize*zSize ? 2 : 1;
					break;
				}
			}
			
			if(failure > 0) {
				if(failure == 1)
					return new int[] {xSize,zSize};
					
				xSize = newSize;
				
			}
			
			++zSize;
		}
	}
	
	public static <T> int[] meshZ(T input, Offset<T> offset, Predicate<T> validator) {
		// Mirror of meshX with the axes swapped: z grows first, and columns are added along x.
		int zSize = 1;
		while(true) {
			T probe = offset.offset(input, 0, zSize);
			
			if(validator.test(probe))
				++zSize;
			else
				break;
		}
		
		int xSize = 1;
		while(true) {
			int failure = 0;
			
			int newSize = 0;
			for(newSize = 0;newSize < zSize;++newSize) {
				T probe = offset.offset(input, xSize, newSize);
				
				if(!validator.test(probe)) {
					failure = (xSize+1)*newSize > zSize*xSize ? 2 : 1;
					break;
				}
				
			}
			
			if(failure>0) {
				if(failure == 1)
					return new int[] {xSize,zSize};
					
				zSize = newSize;
			}
			
			++xSize;
		}
	}
	


}
