/*
 * Receives rendered map images for one detail level and position, grouped by draw mode.
 */
package velrifen.client.map.storage;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;

import velrifen.client.map.utils.DrawMode;

public interface ITextureRecevier {
	void receiveTextures(int lod, long pos, Map<DrawMode, NativeImage[]> images);
}
