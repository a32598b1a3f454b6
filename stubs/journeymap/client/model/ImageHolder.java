// Stand-in for JourneyMap's ImageHolder: one map type's 512x512 image of a region (read from its PNG when there is one), its texture and whether it changed since the last update.
package journeymap.client.model;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import journeymap.client.texture.RegionTexture;

public class ImageHolder {
	private final File file;
	private final NativeImage image;
	private final RegionTexture texture = new RegionTexture(512, 512);
	private boolean dirty;

	ImageHolder(File file) {
		this.file = file;
		NativeImage image = new NativeImage(512, 512, true);
		if (file.exists()) {
			try (InputStream in = Files.newInputStream(file.toPath()); NativeImage stored = NativeImage.read(in)) {
				for (int y = 0; y < Math.min(512, stored.getHeight()); y++) {
					for (int x = 0; x < Math.min(512, stored.getWidth()); x++) image.setPixelRGBA(x, y, stored.getPixelRGBA(x, y));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		this.image = image;
		this.texture.upload(image);
	}

	NativeImage getImage() {
		return this.image;
	}

	synchronized void setDirty() {
		this.dirty = true;
	}

	/** Uploads a changed image to the texture and, with flush, writes it to its file. */
	synchronized void update(boolean flush) {
		if (!this.dirty) return;
		this.texture.upload(this.image);
		if (flush) {
			try {
				Files.createDirectories(this.file.toPath().getParent());
				this.image.writeToFile(this.file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		this.dirty = false;
	}

	public RegionTexture getTexture() {
		return this.texture;
	}
}
