// Stand-in for JourneyMap's ComparableNativeImage: an image JourneyMap draws map tiles in.
package journeymap.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class ComparableNativeImage extends NativeImage {
	public ComparableNativeImage(int width, int height) {
		super(width, height, true);
	}
}
