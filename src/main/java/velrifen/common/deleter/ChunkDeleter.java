/*
 * Deletes marked chunks from a dimension's region files, one region at a time. init turns a map of
 * region keys to 1024-bit masks into DeleterEntry objects, keeping only regions whose chunk file
 * exists, and sorts them so that pop hands out the region nearest the center first. Before each
 * batch, start flushes the server's chunks, drops POI sections of chunks without a holder and
 * closes the server's open chunk and POI region files. Each DeleterEntry.update then rewrites or
 * deletes the chunk, poi and entities files of its region. Unless the disableMemoryLeakFix setting
 * is on, the POI storage map is replaced by a Long2ObjectConcurrentOpenHashMap at construction,
 * and onFinished, also run by interrupt, installs that map's getSyncer() result in its place.
 */
package velrifen.common.deleter;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrays;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiSection;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;

import velrifen.PregenConfig;
import velrifen.base.mixins.common.server.MinecraftServerMixin;
import velrifen.base.mixins.common.storage.IOWorkerMixin;
import velrifen.base.mixins.common.storage.RegionFileCacheMixin;
import velrifen.base.mixins.common.storage.RegionSectionCacheMixin;
import velrifen.base.mixins.common.storage.SimpleRegionStorageMixin;
import velrifen.common.base.IInteruptable;
import velrifen.common.base.PregenEvent;
import velrifen.common.generator.ChunkProcess;
import velrifen.common.manager.IProcess;
import velrifen.common.utils.collections.Long2ObjectConcurrentOpenHashMap;

public class ChunkDeleter implements IInteruptable {

	private ResourceKey<Level> type;
	private Path worldFile;
	private ServerLevel world;
	private Long2ObjectLinkedOpenHashMap<RegionFile> chunkCache;
	private Long2ObjectLinkedOpenHashMap<RegionFile> poiCache;
	private RegionStorageInfo region;
	private RegionStorageInfo entities;
	private RegionStorageInfo pois;
	private ServerChunkCache provider;
	/**
	 * Keys are section positions, and SectionPos.x and z give the chunk coordinates, so a POI
	 * section matches when no chunk holder exists for its chunk; start removes the matching
	 * sections.
	 */
	private LongPredicate predicate = T -> ChunkProcess.getHolder(provider, ChunkPos.asLong(SectionPos.x(T), SectionPos.z(T))) == null;
	/**
	 * The POI storage that start prunes: either the server's own map or the concurrent copy
	 * installed in the constructor.
	 */
	private Long2ObjectMap<Optional<PoiSection>> pointsOfInterest;
	/**
	 * Sum of marked chunks over the regions init accepted; the processor reports progress and
	 * expected time against it.
	 */
	private long totalChunks = 0;
	private boolean disableMemoryLeak;
	/**
	 * Stack of pending regions; after init's sort the last element is the one nearest the center.
	 */
	private ObjectArrayList<DeleterEntry> entries = ObjectArrayList.wrap(new DeleterEntry[0]);
	
	public ChunkDeleter(ResourceKey<Level> type, Path worldFile, ServerLevel level) {
		this.type = type;
		// The dimension's storage folder under the world path; the region, poi and entities
		// subfolders are resolved from it later.
		this.worldFile = DimensionType.getStorageFolder(type, worldFile);
		this.world = level;
		// With a null level no server state is touched: provider stays null, start returns at
		// once, onFinished does nothing and canDelete treats every chunk as free.
		if(this.world != null)
		{
			this.provider = level.getChunkSource();
			this.chunkCache = getCache(provider);
			this.poiCache = getCache(provider.getPoiManager());
			this.region = new RegionStorageInfo(((MinecraftServerMixin)this.world.getServer()).getCurrentSave().getLevelId(),type, "chunk");
			this.entities = new RegionStorageInfo(((MinecraftServerMixin)this.world.getServer()).getCurrentSave().getLevelId(),type, "entities");
			this.pois = new RegionStorageInfo(((MinecraftServerMixin)this.world.getServer()).getCurrentSave().getLevelId(),type, "poi");
			// The POI storage belongs to the server thread, while tasks are made on a background one: it is copied and swapped there.
			CompletableFuture.runAsync(() -> {
				Long2ObjectMap<Optional<PoiSection>> map = ((RegionSectionCacheMixin)this.provider.getPoiManager()).getStorage();
				this.disableMemoryLeak = PregenConfig.INSTANCE.disableMemoryLeakFix.get();
				if(this.disableMemoryLeak)
					pointsOfInterest = map;
				else
				{
					pointsOfInterest = Long2ObjectConcurrentOpenHashMap.copyOrSelf(map);
					// A storage that already is a Long2ObjectConcurrentOpenHashMap is left in
					// place rather than replaced.
					if(!(map instanceof Long2ObjectConcurrentOpenHashMap)) ((RegionSectionCacheMixin)this.provider.getPoiManager()).setStorage(pointsOfInterest);
				}
			}, level.getServer()).join();
		}
		
	}
	
	/**
	 * The server's open chunk region files of the level.
	 */
	public static Long2ObjectLinkedOpenHashMap<RegionFile> getCache(ServerChunkCache provider)
	{
		return ChunkProcess.getCache(provider);
	}
	
	/**
	 * The open poi region files of the level.
	 */
	public static Long2ObjectLinkedOpenHashMap<RegionFile> getCache(PoiManager manager)
	{
		return ((RegionFileCacheMixin)((IOWorkerMixin)((SimpleRegionStorageMixin)((RegionSectionCacheMixin<?>)manager).getSimpleRegionStorage()).getIOWorker()).getStorage()).getRegionCache();
	}
	
	/**
	 * Returns without entries when the preparation was cancelled, so isDone is then true at once.
	 * Each key packs region coordinates as a ChunkPos long, and shifting by 5 gives the region's
	 * corner chunk; e.g. region (2,-1) becomes chunk (64,-32).
	 */
	public ChunkDeleter init(Long2ObjectMap<BitSet> deletions, ChunkPos center, IProcess.PrepareProgress prog)
	{
		if(!prog.isAlive())
			return this;
		// The maximum grows by every key, including regions that are dropped below.
		prog.growMax(deletions.size());
		this.entries.ensureCapacity(deletions.size());
		for(final Long2ObjectMap.Entry<BitSet> entry : Long2ObjectMaps.fastIterable(deletions))
		{
			prog.growValue(1);
			final DeleterEntry delete = new DeleterEntry(this, new ChunkPos(ChunkPos.getX(entry.getLongKey())<<5, ChunkPos.getZ(entry.getLongKey())<<5), entry.getValue());
			// Regions without a file in the region folder are dropped and add nothing to the
			// total.
			if(delete.canDelete())
			{
				this.entries.add(delete);
				this.totalChunks += entry.getValue().cardinality();
			}
		}
		// Sorted by descending squared distance, and pop takes the last element; e.g. corners at
		// distances 5120 and 1024 end up as [5120, 1024], so the region at 1024 is handed out
		// first.
		ObjectArrays.parallelQuickSort(entries.elements(), 0, entries.size(), (o1, o2) -> Long.compare(o2.getDistanceToCenter(center), o1.getDistanceToCenter(center)));
		return this;
	}
	
	/**
	 * Runs before each tick's batch. save(true) writes the server's pending chunk data before any
	 * file is rewritten. Each cache is cleared before its files are closed, so the map no longer
	 * holds closed files, and close failures are ignored so that one bad file does not stop the
	 * rest.
	 */
	public void start()
	{
		if(this.world == null)
			return;
		this.provider.save(true);
		this.pointsOfInterest.keySet().removeIf(this.predicate);
		List<RegionFile> list = new ObjectArrayList<>(this.chunkCache.values());
		this.chunkCache.clear();
		for(RegionFile file : list)
			try {
				file.close();
			} catch (Exception e) {
			}
		
		list =  new ObjectArrayList<>(this.poiCache.values());
		this.poiCache.clear();
		for(RegionFile file : list)
			try {
				file.close();
			} catch (Exception e) {
			}
	}
	
	/**
	 * Skipped when the fix is disabled, because the server's own map was never replaced.
	 */
	public void onFinished()
	{
		if(this.disableMemoryLeak)
			return;
		if(this.pointsOfInterest instanceof Long2ObjectConcurrentOpenHashMap)
			((RegionSectionCacheMixin)this.provider.getPoiManager()).setStorage(((Long2ObjectConcurrentOpenHashMap<Optional<PoiSection>>)this.pointsOfInterest).getSyncer());
	}
	
	public ResourceKey<Level> getType()
	{
		return this.type;
	}
	
	/**
	 * Null once the stack is empty; otherwise the nearest remaining region, which is removed from
	 * the stack.
	 */
	public DeleterEntry getNextTask()
	{
		return this.entries.isEmpty() ? null : this.entries.pop();
	}
	
	public boolean isDone()
	{
		return this.entries.isEmpty();
	}
	
	public long getTotal()
	{
		return this.totalChunks;
	}
	
	/**
	 * One region: position is its corner chunk, toDelete marks local chunks by index i = x*32 + z,
	 * and update fills removed and skipped.
	 */
	static class DeleterEntry
	{
		
		ChunkDeleter owner;
		ChunkPos position;
		BitSet toDelete;
		int size;
		int skipped;
		int removed;
		
		public DeleterEntry(ChunkDeleter owner, ChunkPos position, BitSet deletion)
		{
			this.owner = owner;
			this.position = position;
			this.toDelete = deletion;
			this.size = deletion.cardinality();
		}
		
		public boolean canDelete()
		{
			// Only the chunk folder's file is checked; e.g. corner (64,-32) gives r.2.-1.mca.
			return Files.exists(this.owner.worldFile.resolve("region/r." + (this.position.x >> 5) + "." + (this.position.z >> 5) + ".mca"));
		}
		
		private boolean noneLoaded()
		{
			// Stops at the first of the region's 1024 chunks that the server still has.
			for(int i = 0; i < 1024; i++)
				if(!this.owner.canDelete(this.position.x + i/32, this.position.z + i%32))
					return false;
			return true;
		}
		
		/**
		 * Squared distance in chunks, computed in long so that squaring large coordinates does not
		 * overflow int.
		 */
		long getDistanceToCenter(ChunkPos other)
		{
			final long x = this.position.x - other.x;
			final long z = this.position.z - other.z;
			return x*x + z*z;
		}
		
		public int size()
		{
			return this.size;
		}
		
		public int getRemoved()
		{
			return this.removed;
		}
		
		public int getSkipped()
		{
			return skipped;
		}
		
		/**
		 * The same mask is applied to all three folders, but only the chunk folder's counts become
		 * removed and skipped. The event carries the whole mask, including marked chunks that were
		 * kept.
		 */
		public void update()
		{
			String pos = "r." + (this.position.x >> 5) + "." + (this.position.z >> 5) + ".mca";
			int[] output = delete(pos, this.owner.worldFile.resolve("region"), this.owner.region);
			delete(pos, this.owner.worldFile.resolve("poi"), this.owner.pois);
			delete(pos, this.owner.worldFile.resolve("entities"), this.owner.entities);
			this.removed = output[0];
			this.skipped = output[1];
			NeoForge.EVENT_BUS.post(new PregenEvent.ChunksDeleted(this.owner.type, this.position, this.toDelete));
		}
		
		// Rewrites the region file, keeping only the chunks that are not marked for deletion
		public int[] delete(String file, Path folder, RegionStorageInfo type)
		{
			// A missing folder or file counts every marked chunk as removed, because there is
			// nothing left to delete.
			if(Files.notExists(folder) || Files.notExists(folder.resolve(file)))
				return new int[] {this.size, 0};
			// When all 1024 chunks of the region are marked and none is loaded, the file is
			// deleted outright instead of being rewritten.
			if(this.size == 1024 && this.noneLoaded())
			{
				try {
					Files.deleteIfExists(folder.resolve(file));
					return new int[] {this.size, 0};
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached only when the file could not be deleted; every marked chunk then counts
				// as skipped.
				return new int[] {0, this.size};
			}
			boolean moved = false;
			try {
				final Path main = folder.resolve(file);
				final Path output = folder.resolve("temp.mca");
				// The original file is moved aside to temp.mca, replacing any leftover file, and a
				// fresh file is built under the original name. moved tells the catch block whether
				// there is a file to restore.
				Files.move(main, output, StandardCopyOption.REPLACE_EXISTING);
				moved = true;
				final RegionFile old = new RegionFile(type, output, folder, false);
				final RegionFile newer;
				try {
					// If the new file cannot be opened, the old one is closed and the exception
					// reaches the catch block, which moves temp.mca back.
					newer = new RegionFile(type, main, folder, false);
				} catch (IOException e) {
					old.close();
					throw e;
				}
				DataOutputStream out;
				DataInputStream read;
				int stored = 0;
				int failed = 0;
				int kept = 0;
				for(int i = 0; i < 1024; i++)
				{
					// Index i maps to a local chunk in the PosMath.chunkInRegion layout, x = i / 32 and
					// z = i % 32, e.g. 33 gives (1,1).
					ChunkPos entry = new ChunkPos(i/32, i%32);
					// A chunk is copied when it is present in the old file and is either unmarked
					// or marked but still present on the server.
					if((!this.toDelete.get(i) || !this.owner.canDelete(this.position.x + entry.x,this.position.z + entry.z)) && old.hasChunk(entry))
					{
						try {
							read = old.getChunkDataInputStream(entry);
							// A null stream writes nothing, yet the chunk still counts as stored.
							if(read!=null)
							{
								try {
									out = newer.getChunkDataOutputStream(entry);
									this.copy(read, out);
									out.close();
								} finally {
									read.close();
								}
							}
							if(this.toDelete.get(i))
								kept++;
							stored++;
						}
						catch(Exception e)
						{
							// A failed copy counts as skipped, and the loop goes on with the next
							// chunk.
							e.printStackTrace();
							failed++;
						}
					}
				}
				
				// Both files are closed before temp.mca is deleted. When nothing was stored, the
				// new file is deleted too, so a region whose chunks were all removed leaves no
				// file. E.g. size 10 with 2 marked chunks kept and 1 failed copy gives removed 8
				// and skipped 3.
				old.close();
				newer.close();
				Files.deleteIfExists(output);
				if(stored == 0)
					Files.deleteIfExists(main);
				// Removed are the marked chunks that were not kept; marked chunks that stayed (loaded)
				// and failed copies count as skipped.
				return new int[] {this.size - kept, kept + failed};
			}
			catch(Exception e)
			{
				e.printStackTrace();
				try {
					// On any failure the original file is restored from temp.mca if it had been
					// moved, and every marked chunk counts as skipped.
					if(moved && Files.exists(folder.resolve("temp.mca")))
						Files.move(folder.resolve("temp.mca"), folder.resolve(file), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			return new int[] {0, this.size};
		}
		
		
		/**
		 * Streams in 8192-byte blocks until read returns -1 and returns the byte count. Neither
		 * stream is closed here; the caller closes both.
		 */
		public long copy(InputStream source, OutputStream sink) throws IOException {
	        int n = 0;
	        long transferred = 0;
	        byte[] buffer = new byte[8192];

	        while (-1 != (n = source.read(buffer))) {
	            sink.write(buffer, 0, n);
	            transferred += n;
	        }

	        return transferred;
	    }
		
	}
	


	@Override
	public void interrupt() {
		// Clearing the entries makes isDone true and getNextTask null; the POI storage is then
		// handed back as in onFinished.
		this.entries.clear();
		this.onFinished();
	}
	
	/**
	 * True when there is no provider or the provider reports no chunk at (x, y), so chunks the
	 * server has stay in their region file.
	 */
	protected boolean canDelete(int x, int y)
	{
		return this.provider == null || !this.provider.hasChunk(x, y);
	}
	
}
