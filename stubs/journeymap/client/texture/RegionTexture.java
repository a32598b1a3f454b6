// Stand-in for JourneyMap's RegionTexture: the texture a region image is shown with; there is no GPU here, so it holds the uploaded pixels.
package journeymap.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class RegionTexture {
	private final NativeImage nativeImage;

	public RegionTexture(int width, int height) {
		this.nativeImage = new NativeImage(width, height, true);
	}

	/** Takes the pixels of the image, as an upload would. */
	public synchronized void upload(NativeImage image) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) this.nativeImage.setPixelRGBA(x, y, image.getPixelRGBA(x, y));
		}
	}

	public NativeImage getNativeImage() {
		return this.nativeImage;
	}
}
