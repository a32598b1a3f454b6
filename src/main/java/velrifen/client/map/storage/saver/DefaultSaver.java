/*
 * Turns a map image into compressed bytes and back again. write asks each saver in turn and takes
 * the first one that accepts the draw mode and returns data. If none does, it falls back to the
 * PNG saver, then gzips the result. read gunzips the input and lets the first loader whose
 * eight-byte header matches decode the pixels. Otherwise it tries the bytes as PNG, first the
 * unzipped bytes and then the input as given, so uncompressed PNG data still loads.
 */
package velrifen.client.map.storage.saver;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import velrifen.client.map.utils.DrawMode;

public class DefaultSaver {
    List<IImageSaver> savers = new ObjectArrayList();
    List<IImageSaver> loaders = new ObjectArrayList();

    /**
     * The height saver accepts only the height mode and the palette saver accepts every other
     * mode, so exactly one of them matches any mode.
     */
    public DefaultSaver() {
        this.savers.add(IImageSaver.HEIGHT);
        this.savers.add(IImageSaver.PALETTE);
        this.loaders.add(IImageSaver.HEIGHT);
        this.loaders.add(IImageSaver.PALETTE);
    }

    public byte[] write(NativeImage image, DrawMode mode) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try(OutputStream out = new GZIPOutputStream(stream)) {
            out.write(writeInternally(image, mode));
        }catch (Exception e) {e.printStackTrace();}
        return stream.toByteArray();
    }

    private byte[] writeInternally(NativeImage image, DrawMode mode) {
        for(IImageSaver saver:savers)
            try {
                if(!saver.isValid(mode)) continue;
                byte[] data = saver.write(image);
                if(data==null) continue;
                return data;
            }catch(Exception e) {
                e.printStackTrace();
            }
        return IImageSaver.PNG.write(image);
    }

    public NativeImage read(byte[] data, int w, int h) {
        try(InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            NativeImage image = readInternally(in.readAllBytes(), w, h);
            if(image!=null) return image;
        }catch(Exception e) {
            // not gzip compressed, fall back to plain PNG data
        }
        return IImageSaver.PNG.isValid(data)?IImageSaver.PNG.read(data, w, h):null;
    }

    private NativeImage readInternally(byte[] data, int w, int h) {
        // Fewer than eight bytes cannot hold a header, and isValid reads indexes 0 to 7 without
        // checking the length.
        if(data.length<8) return null;
        for(IImageSaver saver:loaders)
            try {
                if(!saver.isValid(data)) continue;
                NativeImage images = saver.read(data, w, h);
                if(images==null) continue;
                return images;
            }catch(Exception e) {
                e.printStackTrace();
            }
        return IImageSaver.PNG.isValid(data)?IImageSaver.PNG.read(data, w, h):null;
    }
}
