/*
 * Stores full 32-bit pixel colors through an IBitPalette behind its own eight-byte header, for
 * every draw mode except height. Pixels with zero alpha are saved as 0. Reading unpacks the
 * palette into a w by h array and copies it back pixel by pixel.
 */
package velrifen.client.map.storage.saver;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.util.FastColor;

import velrifen.client.map.utils.DrawMode;
import velrifen.common.map.base.IBitPalette;

public class PaletteSaver implements IImageSaver{
    private static final byte[] MAGIC_BYTES = {(byte) 0x88, 0x32, (byte) 0xFC, (byte) 0xAD, 0x1A, (byte) 0xD9, 0x2F, (byte) 0xD6};

    @Override
    public boolean isValid(DrawMode mode) {
        return !mode.equals(DrawMode.HEIGHT);
    }

    @Override
    public boolean isValid(byte[] buffer) {
        for(int i = 0; i<8; i++)
            if(buffer[i]!=MAGIC_BYTES[i]) return false;
        return true;
    }

    @Override
    public byte[] write(NativeImage image) {
        int[] pixels = new int[image.getWidth()*image.getHeight()];
        for(int x = 0, w = image.getWidth(); x<w; x++) for(int y = 0, h = image.getHeight(); y<h; y++) {
            int color = image.getPixelRGBA(x, y);
            // Zeroing transparent pixels collapses every invisible color into a single palette
            // value.
            pixels[x+y*w] = FastColor.ARGB32.alpha(color) == 0?0:color;
        }
        return IImageSaver.savePixels(IBitPalette.fromNumbers(7, pixels), MAGIC_BYTES);
    }

    @Override
    public NativeImage read(byte[] data, int w, int h) {
        NativeImage image = new NativeImage(w, h, false);

        // The array holds w*h entries indexed x+y*w, so w and h must match the size of the saved
        // image.
        int[] pixels = IImageSaver.readPixels(data, w, h);

        for(int x = 0, wi = image.getWidth(); x<wi; x++) for(int y = 0, hi = image.getHeight(); y<hi; y++) {
            image.setPixelRGBA(x, y, pixels[x+y*wi]);
        }

        return image;
    }


}
