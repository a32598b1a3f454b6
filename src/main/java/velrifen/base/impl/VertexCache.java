/*
 * Records vertices from a VertexConsumer into parallel growable arrays, with a per-vertex bit mask
 * of the attributes that were set, and replays them into any other consumer later. addVertex opens
 * a vertex and the set calls fill the last opened one, so attributes must follow their addVertex.
 * CacheArray holds one cache per format slot. TypedArrayCache keys such arrays and keeps scratch
 * copies that become drawable after mergeLocals. BufferedVertexCache snapshots its contents on
 * finish and draws that snapshot through the tesselator.
 */
package velrifen.base.impl;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Vertices kept on the CPU so they can be replayed into a buffer frame after frame without being
 * computed again. Each vertex keeps the attributes that were set on it.
 */
public class VertexCache implements VertexConsumer {
	/**
	 * Bits of flags; each marks one attribute as set on a vertex so putIntoBuffer replays only
	 * those, and all fit a byte since the highest is 16.
	 */
	private static final int COLOR = 1, UV = 2, UV1 = 4, UV2 = 8, NORMAL = 16;
	final VertexFormat format;
	/**
	 * Vertices in use; the arrays may be longer, and entries past size are stale.
	 */
	int size;
	/**
	 * Three floats per vertex, so vertex i starts at i * 3; uvs use two per vertex, normals three
	 * and the int arrays one.
	 */
	float[] positions;
	float[] uvs;
	float[] normals;
	int[] colors;
	int[] uv1;
	int[] uv2;
	/**
	 * One bit mask per vertex; its length is the capacity that addVertex and copyFrom compare
	 * against.
	 */
	byte[] flags;
	
	public VertexCache(int initialVertices, VertexFormat format) {
		this.format = format;
		// At least one slot, so doubling the capacity in addVertex never stays at zero.
		this.allocate(Math.max(1, initialVertices));
	}
	
	/**
	 * Grows or creates all seven arrays to the same vertex capacity, keeping existing contents;
	 * Arrays.copyOf pads with zeros. All arrays must match, since one index addresses them all.
	 */
	private void allocate(int capacity) {
		this.positions = this.positions == null ? new float[capacity * 3] : Arrays.copyOf(this.positions, capacity * 3);
		this.uvs = this.uvs == null ? new float[capacity * 2] : Arrays.copyOf(this.uvs, capacity * 2);
		this.normals = this.normals == null ? new float[capacity * 3] : Arrays.copyOf(this.normals, capacity * 3);
		this.colors = this.colors == null ? new int[capacity] : Arrays.copyOf(this.colors, capacity);
		this.uv1 = this.uv1 == null ? new int[capacity] : Arrays.copyOf(this.uv1, capacity);
		this.uv2 = this.uv2 == null ? new int[capacity] : Arrays.copyOf(this.uv2, capacity);
		this.flags = this.flags == null ? new byte[capacity] : Arrays.copyOf(this.flags, capacity);
	}
	
	public int size() {
		return this.size;
	}
	
	public VertexFormat getFormat() {
		return this.format;
	}
	
	public void clear() {
		// Only resets the count; old data stays in the arrays and is overwritten by later
		// vertices.
		this.size = 0;
	}
	
	/**
	 * Index of the vertex the set calls write to; throws when none was added, e.g. setColor before
	 * any addVertex.
	 */
	private int last() {
		if(this.size == 0)
			throw new IllegalStateException("No vertex started");
		return this.size - 1;
	}
	
	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		// Doubles when full: capacity 4 holding 4 vertices grows to 8.
		if(this.size == this.flags.length)
			this.allocate(this.flags.length * 2);
		int index = this.size++;
		this.positions[index * 3] = x;
		this.positions[index * 3 + 1] = y;
		this.positions[index * 3 + 2] = z;
		// Clears flags left in this slot from before a clear, so no stale attribute is replayed.
		this.flags[index] = 0;
		return this;
	}
	
	@Override
	public VertexConsumer setColor(int red, int green, int blue, int alpha) {
		int index = this.last();
		// Packs ARGB with each channel masked to 8 bits: red 255, green 0, blue 0, alpha 128 gives
		// 0x80FF0000.
		this.colors[index] = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
		this.flags[index] |= COLOR;
		return this;
	}
	
	@Override
	public VertexConsumer setUv(float u, float v) {
		int index = this.last();
		this.uvs[index * 2] = u;
		this.uvs[index * 2 + 1] = v;
		this.flags[index] |= UV;
		return this;
	}
	
	@Override
	public VertexConsumer setUv1(int u, int v) {
		int index = this.last();
		// u in the low 16 bits and v in the high 16 bits: u 240, v 15 gives 0x000F00F0.
		this.uv1[index] = (v & 0xFFFF) << 16 | (u & 0xFFFF);
		this.flags[index] |= UV1;
		return this;
	}
	
	@Override
	public VertexConsumer setUv2(int u, int v) {
		int index = this.last();
		this.uv2[index] = (v & 0xFFFF) << 16 | (u & 0xFFFF);
		this.flags[index] |= UV2;
		return this;
	}
	
	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		int index = this.last();
		this.normals[index * 3] = x;
		this.normals[index * 3 + 1] = y;
		this.normals[index * 3 + 2] = z;
		this.flags[index] |= NORMAL;
		return this;
	}
	
	/** Replays the vertices, in order, into the consumer. */
	public void putIntoBuffer(VertexConsumer builder) {
		// Each vertex starts with addVertex on the target, then only its flagged attributes
		// follow, in a fixed order: colour, uv, uv1, uv2, normal.
		for(int i = 0; i < this.size; i++) {
			builder.addVertex(this.positions[i * 3], this.positions[i * 3 + 1], this.positions[i * 3 + 2]);
			byte flag = this.flags[i];
			if((flag & COLOR) != 0)
				builder.setColor(this.colors[i]);
			if((flag & UV) != 0)
				builder.setUv(this.uvs[i * 2], this.uvs[i * 2 + 1]);
			if((flag & UV1) != 0)
				builder.setUv1(this.uv1[i] & 0xFFFF, this.uv1[i] >>> 16);
			if((flag & UV2) != 0)
				builder.setUv2(this.uv2[i] & 0xFFFF, this.uv2[i] >>> 16);
			if((flag & NORMAL) != 0)
				builder.setNormal(this.normals[i * 3], this.normals[i * 3 + 1], this.normals[i * 3 + 2]);
		}
	}
	
	/** Appends all vertices of the other cache. */
	public void copyFrom(VertexCache other) {
		this.copyFrom(other, 0, other.size);
	}
	
	/** Appends count vertices of the other cache, starting at firstVertex. */
	public void copyFrom(VertexCache other, int firstVertex, int count) {
		// Clamps the range to the other cache's vertices: firstVertex -2 with count 5 on a cache
		// of 10 copies vertices 0 to 2; an empty or reversed range does nothing.
		int start = Math.max(0, firstVertex);
		int end = Math.min(other.size, firstVertex + count);
		if(end <= start)
			return;
		int amount = end - start;
		int capacity = this.flags.length;
		// Doubles until the combined count fits, so one allocate call covers the whole copy.
		while(capacity < this.size + amount)
			capacity *= 2;
		if(capacity != this.flags.length)
			this.allocate(capacity);
		// Each array is copied at its own stride, keeping vertex attributes aligned; the flags
		// come along so replay sees the same attributes.
		System.arraycopy(other.positions, start * 3, this.positions, this.size * 3, amount * 3);
		System.arraycopy(other.uvs, start * 2, this.uvs, this.size * 2, amount * 2);
		System.arraycopy(other.normals, start * 3, this.normals, this.size * 3, amount * 3);
		System.arraycopy(other.colors, start, this.colors, this.size, amount);
		System.arraycopy(other.uv1, start, this.uv1, this.size, amount);
		System.arraycopy(other.uv2, start, this.uv2, this.size, amount);
		System.arraycopy(other.flags, start, this.flags, this.size, amount);
		this.size += amount;
	}
	
	/** A set of caches, one per slot, each holding vertices of its own format. */
	public interface IVertexArray {
		VertexCache get(int slot);
		
		void draw(int slot, VertexConsumer builder);
		
		/** Draws every slot of the format. */
		void draw(VertexFormat format, VertexConsumer builder);
	}
	
	/**
	 * One cache per format given, in that order; a slot number is an index into formats.
	 */
	public static class CacheArray implements IVertexArray {
		final VertexCache[] caches;
		
		public CacheArray(int size, VertexFormat... formats) {
			this.caches = new VertexCache[formats.length];
			for(int i = 0; i < formats.length; i++)
				this.caches[i] = new VertexCache(size, formats[i]);
		}
		
		@Override
		public VertexCache get(int slot) {
			return this.caches[slot];
		}
		
		public void clear() {
			for(VertexCache cache : this.caches)
				cache.clear();
		}
		
		public void clear(int... slots) {
			for(int slot : slots)
				this.caches[slot].clear();
		}
		
		@Override
		public void draw(int slot, VertexConsumer builder) {
			this.caches[slot].putIntoBuffer(builder);
		}
		
		@Override
		public void draw(VertexFormat format, VertexConsumer builder) {
			// Compares formats by identity, so only caches built with that same VertexFormat
			// instance are replayed, in slot order.
			for(VertexCache cache : this.caches)
				if(cache.format == format)
					cache.putIntoBuffer(builder);
		}
		
		/**
		 * Replaces rather than appends, as each slot is cleared first. other must have at least as
		 * many slots, since other.caches[i] is read for each of this array's slots.
		 */
		void copyFrom(CacheArray other) {
			for(int i = 0; i < this.caches.length; i++) {
				this.caches[i].clear();
				this.caches[i].copyFrom(other.caches[i]);
			}
		}
	}
	
	/**
	 * Cache arrays by key. write gives the lasting array of a key; writeLocal gives a scratch array
	 * that draw shows only after mergeLocals copies the scratch arrays over.
	 */
	public static class TypedArrayCache<T> {
		/**
		 * Initial vertex count and formats for every CacheArray created here, so the arrays of all
		 * keys share one slot layout.
		 */
		final int size;
		final VertexFormat[] formats;
		final Map<T, CacheArray> arrays = new Object2ObjectLinkedOpenHashMap<>();
		final Map<T, CacheArray> locals = new Object2ObjectLinkedOpenHashMap<>();
		/**
		 * Target of mergeLocals; draw reads it after arrays.
		 */
		final Map<T, CacheArray> merged = new Object2ObjectLinkedOpenHashMap<>();
		
		public TypedArrayCache(int size, VertexFormat... formats) {
			this.size = size;
			this.formats = formats;
		}
		
		public void clear() {
			// Clears only the lasting arrays; scratch and merged arrays keep their vertices.
			this.arrays.values().forEach(CacheArray::clear);
		}
		
		public IVertexArray write(T key) {
			return this.arrays.computeIfAbsent(key, k -> new CacheArray(this.size, this.formats));
		}
		
		public CacheArray writeLocal(T key) {
			return this.locals.computeIfAbsent(key, k -> new CacheArray(this.size, this.formats));
		}
		
		public void clearLocal(T key) {
			CacheArray array = this.locals.get(key);
			if(array != null)
				array.clear();
		}
		
		public void mergeLocals() {
			// Each scratch array overwrites the merged array of its key, created on first merge;
			// merged arrays of keys no longer in locals stay as they were.
			this.locals.forEach((key, array) -> this.merged.computeIfAbsent(key, k -> new CacheArray(this.size, this.formats)).copyFrom(array));
		}
		
		/** Visits the scratch arrays of the key, or of every key when it is null. */
		public void drawLocal(T key, Consumer<CacheArray> action) {
			visit(this.locals, key, action);
		}
		
		/** Visits the lasting and the merged arrays of the key, or of every key when it is null. */
		public void draw(T key, Consumer<IVertexArray> action) {
			visit(this.arrays, key, action);
			visit(this.merged, key, action);
		}
		
		private static <T> void visit(Map<T, CacheArray> map, T key, Consumer<? super CacheArray> action) {
			// A null key means every entry, in the insertion order of the linked map.
			if(key == null) {
				map.values().forEach(action);
				return;
			}
			CacheArray array = map.get(key);
			if(array != null)
				action.accept(array);
		}
	}
	
	/**
	 * Vertices built once and drawn many times: finish turns what was written into the mesh that
	 * draw hands to the bound shader until the next finish.
	 */
	public static class BufferedVertexCache extends VertexCache {
		/**
		 * Snapshot used by draw; writing to or clearing this cache does not touch it.
		 */
		VertexCache finished;
		VertexFormat.Mode mode;
		
		public BufferedVertexCache(int initialVertices, VertexFormat format) {
			super(initialVertices, format);
		}
		
		public void finish(VertexFormat.Mode mode) {
			// A fresh cache sized to the current count is filled, so the snapshot is apart from
			// the arrays this cache reuses; the write side is then emptied for the next build.
			this.finished = new VertexCache(Math.max(1, this.size), this.format);
			this.finished.copyFrom(this);
			this.mode = mode;
			this.clear();
		}
		
		public void draw() {
			// Nothing to draw before the first finish, after delete, or when finish saw no
			// vertices.
			if(this.finished == null || this.finished.size == 0)
				return;
			// The mode given to finish and this cache's format decide how the builder reads the
			// replayed vertices.
			BufferBuilder builder = Tesselator.getInstance().begin(this.mode, this.format);
			this.finished.putIntoBuffer(builder);
			MeshData data = builder.build();
			// Only a non-null mesh is uploaded and drawn with the bound shader.
			if(data != null)
				BufferUploader.drawWithShader(data);
		}
		
		public void delete() {
			// Drops the snapshot so draw does nothing until the next finish.
			this.finished = null;
			this.clear();
		}
	}
}
