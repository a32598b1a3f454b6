/*
 * Stores a single-channel image compactly. write keeps the low eight bits of each pixel, forcing
 * fully transparent pixels to 0. It lets IBitPalette pick a representation, then writes an
 * eight-byte header, a type byte and the payload. read rebuilds an opaque gray image in which
 * value 0 becomes transparent, and only the height draw mode uses this saver.
 */
package velrifen.client.map.storage.saver;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import net.minecraft.util.FastColor;
import net.minecraft.util.SimpleBitStorage;

import velrifen.client.map.utils.DrawMode;
import velrifen.common.map.base.IBitPalette;

public class HeightSaver implements IImageSaver{
    private static final byte[] MAGIC_BYTES = {(byte) 0xC2, (byte) 0x2D, (byte) 0x34, (byte) 0x79, (byte) 0x14, (byte) 0xA6, (byte) 0xE5, (byte) 0x10};


    @Override
    public boolean isValid(DrawMode mode) {
        return mode.equals(DrawMode.HEIGHT);
    }

    @Override
    public boolean isValid(byte[] buffer) {
        for(int i = 0; i<8; i++)
            if(buffer[i]!=MAGIC_BYTES[i]) return false;
        return true;
    }

    @Override
    public byte[] write(NativeImage image) {
        byte[] colors = new byte[image.getWidth()*image.getHeight()];
        // Pixels are stored row by row at x+y*w, so for a width of 16, pixel (3, 2) lands at index
        // 35.
        for(int x = 0, w = image.getWidth(); x<w; x++) for(int y = 0, h = image.getHeight(); y<h; y++) {
            int color = image.getPixelRGBA(x, y);
            // Zero alpha becomes 0, which is the same value read turns back into transparency.
            color = FastColor.ARGB32.alpha(color) == 0?0:color;
            colors[x+y*w] = (byte) (color&255);
        }
        IBitPalette entry = IBitPalette.fromNumbers(7, colors, false);
        if(entry instanceof IBitPalette.NoBitPalette) {
            // Raw layout is the header, type byte 2, then one byte per pixel, so a 16 by 16 image
            // takes 8+1+256 = 265 bytes.
            byte[] data = createBytes(colors.length+1);
            data[8] = 2;
            System.arraycopy(colors, 0, data, 9, colors.length);
            return data;
        }
        if(entry instanceof IBitPalette.SimpleBitPalette simple) {
            // Simple layout is the header, type byte 1, a palette count byte, one byte per palette
            // value, the entry count as an int, then the packed storage longs.
            ByteBuffer buffer = ByteBuffer.wrap(createBytes(1+simple.palette().length+8+simple.storage().getRaw().length*8));
            buffer.position(8);
            buffer.put((byte)1);
            byte[] palette = new byte[simple.palette().length];
            for(int i = 0; i<palette.length; i++) palette[i] = (byte)(simple.palette()[i]&255);
            buffer.put((byte)palette.length);
            buffer.put(palette);
            buffer.putInt(simple.size());
            // The long view starts at the buffer's current position, just after the count, and
            // writes into the same backing array that is returned.
            buffer.asLongBuffer().put(simple.storage().getRaw());
            return buffer.array();
        }
        if(entry instanceof IBitPalette.SingleBitPalette single) {
            // Single layout, used when every pixel shares one value, is the header, type byte 0,
            // then that value.
            ByteBuffer buffer = ByteBuffer.wrap(createBytes(2));
            buffer.position(8);
            buffer.put((byte)0);
            buffer.put((byte)(single.value()&255));
            return buffer.array();
        }

        // Any other palette kind yields null, which DefaultSaver treats as this saver declining.
        return null;
    }

    @Override
    public NativeImage read(byte[] data, int w, int h) {
        // Skips the eight header bytes; a null palette means the type byte was not 0, 1 or 2.
        IBitPalette palette = toPalette(ByteBuffer.wrap(data, 8, data.length-8));
        if(palette==null) return null;

        NativeImage image = new NativeImage(w, h, false);
        for(int x = 0; x<w; x++) for(int y = 0; y<h; y++) {
            int c = palette.get(x+y*w)&255;
            // Value c becomes opaque gray (c, c, c), while 0 becomes fully transparent, matching
            // what write stored.
            image.setPixelRGBA(x, y, FastColor.ARGB32.color(c==0?0:255, c, c, c));
        }

        return image;
    }

    // The first byte after the magic selects the palette format: 0 single, 1 simple, 2 raw
    private IBitPalette toPalette(ByteBuffer buffer) {
        return switch (buffer.get()) {
            case 0 -> new IBitPalette.SingleBitPalette(buffer.get());
            case 1 -> {
                int[] paletteValues = new int[buffer.get()];
                for(int i = 0; i<paletteValues.length; i++) paletteValues[i] = buffer.get()&255;
                int size = buffer.getInt();
                LongBuffer longs = buffer.asLongBuffer();
                // Every long left in the buffer is taken as storage; trailing bytes that do not
                // fill a whole long are dropped.
                long[] raw = new long[longs.remaining()];
                longs.get(raw);
                // The bit width per entry comes from the palette count alone, so it must equal the
                // width the storage was packed with.
                yield new IBitPalette.SimpleBitPalette(paletteValues, size, new SimpleBitStorage(IBitPalette.getRequiredBits(paletteValues.length), size, raw));
            }
            case 2 -> {
                int[] data = new int[buffer.remaining()];
                for(int i = 0, m = data.length; i<m; i++) data[i] = buffer.get()&255;
                yield new IBitPalette.NoBitPalette(data);
            }
            default -> null;
        };
    }

    private static byte[] createBytes(int size) {
        // Reserves eight extra bytes and fills them with the header, so callers pass only the
        // payload length.
        byte[] data = new byte[size+8];
        System.arraycopy(MAGIC_BYTES, 0, data, 0, 8);
        return data;
    }
}
