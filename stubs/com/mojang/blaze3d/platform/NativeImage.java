// Stand-in for Minecraft's NativeImage: RGBA pixels in native memory (real get/set), PNG read/write through javax.imageio, upload draws nothing.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private static final sun.misc.Unsafe UNSAFE;

    static {
        try {
            Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Format format;
    private final int width;
    private final int height;
    private final long size;
    /** Address of the pixel memory (ABGR ints, one per pixel); 0 once closed. */
    private long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.size = (long) width * height * format.components();
        this.pixels = UNSAFE.allocateMemory(size);
        // Both allocation modes start from cleared memory here, so an image never shows old data.
        UNSAFE.setMemory(pixels, size, (byte) 0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Format format() {
        return format;
    }

    private long offset(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        if (pixels == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels + ((long) y * width + x) * format.components();
    }

    public int getPixelRGBA(int x, int y) {
        return UNSAFE.getInt(offset(x, y));
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        UNSAFE.putInt(offset(x, y), abgr);
    }

    public byte getLuminanceOrAlpha(int x, int y) {
        return UNSAFE.getByte(offset(x, y) + 3);
    }

    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int yy = y; yy < y + height; yy++) {
            for (int xx = x; xx < x + width; xx++) {
                setPixelRGBA(xx, yy, abgr);
            }
        }
    }

    /** There is no GPU here: the texture upload only honours autoClose. */
    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width, int height, boolean mipmap, boolean autoClose) {
        if (pixels == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (autoClose) {
            close();
        }
    }

    public void upload(int level, int xOffset, int yOffset, boolean mipmap) {
        upload(level, xOffset, yOffset, 0, 0, getWidth(), getHeight(), mipmap, false);
    }

    public byte[] asByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return out.toByteArray();
    }

    public void writeToFile(File file) throws IOException {
        writeToFile(file.toPath());
    }

    public void writeToFile(Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeTo(out);
        }
    }

    private void writeTo(OutputStream out) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = getPixelRGBA(x, y);
                image.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
            }
        }
        if (!ImageIO.write(image, "png", out)) {
            throw new IOException("No PNG writer");
        }
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Could not load image: not a PNG");
        }
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                result.setPixelRGBA(x, y, (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF);
            }
        }
        return result;
    }

    @Override
    public void close() {
        if (pixels != 0L) {
            UNSAFE.freeMemory(pixels);
            pixels = 0L;
        }
    }

    /**
     * Only RGBA exists in this stub, while the game's Format also has RGB and luminance layouts;
     * the game's getPixelRGBA and setPixelRGBA throw on a non-RGBA image, a check this stub can
     * leave out.
     */
    public enum Format {
        RGBA(4);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() {
            return components;
        }
    }
}
