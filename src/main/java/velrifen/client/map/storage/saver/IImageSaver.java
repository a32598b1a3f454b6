/*
 * Defines the contract for image formats: a saver states which draw modes it handles, recognises
 * its own data by the first eight bytes, and converts between images and bytes. The shared
 * instances and two helpers that frame an IBitPalette behind a header live here.
 */
package velrifen.client.map.storage.saver;

import com.mojang.blaze3d.platform.NativeImage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import velrifen.client.map.utils.DrawMode;
import velrifen.common.map.base.IBitPalette;

public interface IImageSaver {
    IImageSaver PNG = new PNGSaver();
    IImageSaver HEIGHT = new HeightSaver();
    IImageSaver PALETTE = new PaletteSaver();
    /**
     * Declared last because DefaultSaver's constructor reads HEIGHT and PALETTE, and interface
     * fields initialise in textual order.
     */
    DefaultSaver DEFAULT = new DefaultSaver();

    boolean isValid(DrawMode mode);

    boolean isValid(byte[] buffer);

    byte[] write(NativeImage image);

    NativeImage read(byte[] data, int w, int h);

    static int[] readPixels(byte[] data, int w, int h) {
        int[] result = new int[w*h];
        IBitPalette.load(new FriendlyByteBuf(Unpooled.wrappedBuffer(data, 8, data.length-8))).extractNumbers(result);
        return result;
    }

    static byte[] savePixels(IBitPalette palette, byte[] magicBytes) {
        // The bytes are copied out before the finally block releases the buffer, and the release
        // also runs if writing the palette throws.
        ByteBuf buf = ByteBufAllocator.DEFAULT.heapBuffer(8+palette.requiredBytes());
        try {
            buf.writeBytes(magicBytes);
            palette.write(new FriendlyByteBuf(buf));
            return ByteBufUtil.getBytes(buf);
        } finally {
            buf.release();
        }
    }
}
