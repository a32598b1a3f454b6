// Stand-in for NeoForge's ChunkDataEvent: a chunk's NBT was read or is about to be written.
package net.neoforged.neoforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkType;

public abstract class ChunkDataEvent extends ChunkEvent {
	private final CompoundTag data;

	public ChunkDataEvent(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
		super(chunk, level);
		this.data = data;
	}

	public CompoundTag getData() {
		return this.data;
	}

	public static class Load extends ChunkDataEvent {
		private final ChunkType status;

		public Load(ChunkAccess chunk, LevelAccessor level, CompoundTag data, ChunkType status) {
			super(chunk, level, data);
			this.status = status;
		}

		public ChunkType getType() {
			return this.status;
		}
	}

	public static class Save extends ChunkDataEvent {
		public Save(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
			super(chunk, level, data);
		}
	}
}
