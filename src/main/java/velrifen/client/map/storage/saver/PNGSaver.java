/*
 * Wraps NativeImage's own encoding and decoding, and accepts every draw mode so it can serve as
 * the last fallback.
 */
package velrifen.client.map.storage.saver;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import velrifen.client.map.utils.DrawMode;

public class PNGSaver implements IImageSaver{
    private static final byte[] MAGIC_BYTES = {(byte) 0x89, 0x50, 0x4E, 0x47, 0xD, 0xA, 0x1A, 0xA};

    @Override
    public boolean isValid(DrawMode mode) {
        return true;
    }

    @Override
    public boolean isValid(byte[] buffer) {
        for(int i = 0; i<8; i++)
            if(buffer[i]!=MAGIC_BYTES[i]) return false;
        return true;
    }

    @Override
    public byte[] write(NativeImage image) {
        try {
            return image.asByteArray();
        }catch(IOException e) {
            // An encoding failure returns null instead of throwing.
            return null;
        }
    }

    @Override
    public NativeImage read(byte[] data, int w, int h) {
        try {
            // The w and h arguments are ignored because the size comes from the encoded data; a
            // decoding failure yields null.
            return NativeImage.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }
}
