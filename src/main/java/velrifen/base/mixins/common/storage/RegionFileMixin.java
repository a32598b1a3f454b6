/*
 * Opens a region file's raw file channel and two private helpers.
 */
package velrifen.base.mixins.common.storage;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin( value = RegionFile.class, remap = false )
public interface RegionFileMixin
{
	@Accessor( "file" )
	FileChannel getRawChannel();
	
	/**
	 * Returns the stored offset entry for the given chunk position.
	 */
	@Invoker( "getOffset" )
	int getRawOffset( ChunkPos pos );
	
	/**
	 * Builds a chunk's data stream from a raw input and the given version byte.
	 */
	@Invoker( "createChunkInputStream" )
	DataInputStream createRawChunkInputStream( ChunkPos pos, byte expectedVersion, InputStream input );
}
