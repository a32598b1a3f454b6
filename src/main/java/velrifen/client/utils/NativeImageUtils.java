/*
 * Copies, clears and rescales blocks of NativeImage pixels by working directly on their native
 * memory, whose base address it reads through a mixin accessor, and loads images from the resource
 * manager or over HTTP. The area methods first check formats and bounds with fits, then walk the
 * image row by row, turning each row start into a byte address as (row * imageWidth + column) *
 * components. Rescaling hands both pixel buffers to STB's resizer. The load methods report failure
 * by returning null rather than throwing.
 */
package velrifen.client.utils;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.HttpURLConnection;
import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.stb.STBImageResize;
import org.lwjgl.system.MemoryUtil;

import velrifen.base.mixins.client.NativeImageMixin;

public class NativeImageUtils {


    /**
     * Returns a new width by height image holding the given region of source, placed at its
     * top-left corner; the new image comes from the width, height, boolean constructor, so source
     * must share that image's format or the format check throws.
     */
    public static NativeImage copyArea(int x, int y, int width, int height, NativeImage source) {
        NativeImage image = new NativeImage(width, height, true);
        copyArea(x, y, 0, 0, width, height, source, image);
        return image;
    }

    /**
     * Copies a region to the same coordinates in the target, so both images must contain x, y,
     * width, height.
     */
    public static void copyArea(int x, int y, int width, int height, NativeImage from, NativeImage to) {
        copyArea(x, y, x, y, width, height, from, to);
    }

    public static void copyArea(
            int x, int y,
            int xOff, int yOff,
            int width, int height,
            NativeImage from, NativeImage to) {

        if(from.format() != to.format()) {
            throw new IllegalArgumentException("Source Format doesn't match Target Format Source["+from.format()+"], Target["+to.format()+"]");
        }
        if(!fits(x, y, width, height, from)) {
            throw new ArrayIndexOutOfBoundsException("Source Image doesn't fit the copy area, From[X="+x+", Y="+y+", Width="+width+", Height="+height+"] Image[Width="+from.getWidth()+", Height="+from.getHeight()+"]");
        }
        if(!fits(xOff, yOff, width, height, to)) {
            throw new ArrayIndexOutOfBoundsException("Target Image doesn't fit the copy area, From[X="+xOff+", Y="+yOff+", Width="+width+", Height="+height+"] Image[Width="+to.getWidth()+", Height="+to.getHeight()+"]");
        }


        long sourcePixels = getPixels(from);
        long targetPixels = getPixels(to);

        long comp = from.format().components();

        // Rows are copied one memCopy at a time because a region narrower than the image is not
        // contiguous in memory. For an RGBA source 16 pixels wide, with x = 2 and y = 3, row 0
        // starts 200 bytes in ((3 * 16 + 2) * 4) and each copy moves width * 4 bytes.
        for (int i = 0; i < height; i++) {
            long sourceIndex = sourcePixels + (((((y + i) * from.getWidth()) + x) * comp));
            long targetIndex = targetPixels + (((((yOff + i) *  to.getWidth()) + xOff) * comp));

            MemoryUtil.memCopy(sourceIndex, targetIndex, width * comp);
        }
    }

    /**
     * Zeroes every byte of the region, so in an RGBA image those pixels become fully transparent
     * black; bounds are checked as in copyArea.
     */
    public static void deleteArea(
            int x, int y,
            int width, int height,
            NativeImage image) {

        if(!fits(x, y, width, height, image)) {
            throw new ArrayIndexOutOfBoundsException("Source Image doesn't fit the copy area, From[X="+x+", Y="+y+", Width="+width+", Height="+height+"] Image[Width="+image.getWidth()+", Height="+image.getHeight()+"]");
        }

        long sourcePixels = getPixels(image);
        long comp = image.format().components();

        for (int i = 0; i < height; i++) {
            long sourceIndex = sourcePixels + (((((y + i) * image.getWidth()) + x) * comp));

            MemoryUtil.memSet(sourceIndex, 0, width * comp);
        }
    }

    public static NativeImage rescaleImage(int newWidth, int newHeight, NativeImage source) {
        NativeImage image = new NativeImage(newWidth, newHeight, true);
        // Stride 0 tells STB the rows are tightly packed; the channel count comes from source, no
        // channel is treated as alpha, and resizing uses a box filter with clamped edges.
        STBImageResize.nstbir_resize_uint8_generic(
                NativeImageUtils.getPixels(source),
                source.getWidth(),
                source.getHeight(),
                0,
                NativeImageUtils.getPixels(image),
                newWidth,
                newHeight,
                0,
                source.format().components(),
                STBImageResize.STBIR_ALPHA_CHANNEL_NONE,
                0,
                STBImageResize.STBIR_EDGE_CLAMP,
                STBImageResize.STBIR_FILTER_BOX,
                STBImageResize.STBIR_COLORSPACE_LINEAR,
                0L);
        return image;
    }

    public static boolean isEmpty(NativeImage image) {

        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if(image.getLuminanceOrAlpha(x, y) != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isDeallocated(NativeImage image) {
        return getPixels(image) == 0;
    }

    public static boolean isEmptyOrDeallocated(NativeImage image) {
        // Checking the address first keeps isEmpty from reading the pixels of a freed image.
        return isDeallocated(image) || isEmpty(image);
    }

    private static long getPixels(NativeImage image) {
        return ((NativeImageMixin) (Object) image).getImagePixels();
    }

    public static NativeImage loadResource(ResourceManager manager, ResourceLocation location) {
        try {
            return NativeImage.read(manager.open(location));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static NativeImage downloadTexture(String url) {
        HttpURLConnection connect = null;
        try {
            connect = (HttpURLConnection) new URI(url).toURL().openConnection(Minecraft.getInstance().getProxy());
            connect.setDoInput(true);
            connect.setDoOutput(false);
            connect.connect();
            // Integer division accepts any 2xx status: 404 gives 4 and returns null, while 204
            // gives 2 and goes on to read the body.
            if (connect.getResponseCode() / 100 != 2) {
                return null;
            }
            return NativeImage.read(connect.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            if(connect != null) {
                connect.disconnect();
            }
        }
    }

    public static boolean fits(int x, int y, int width, int height, NativeImage image) {
        return x >= 0 && y >= 0 &&
                x + width <= image.getWidth() &&
                y + height <= image.getHeight();
    }



}
