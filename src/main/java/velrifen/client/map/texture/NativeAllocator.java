/*
 * Tracks, per NativeImageType, how many images and bytes are live, updating atomic counters as
 * images are created, registered or closed so concurrent updates do not lose counts.
 */
package velrifen.client.map.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import velrifen.client.utils.NativeImageUtils;

public class NativeAllocator {

    /**
     * Holds one entry per NativeImageType, found by ordinal; the four entries match the four
     * constants, so a new constant needs a new entry.
     */
    static final AtomicLong[] ALLOCATED_BYTES = new AtomicLong[]{new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong()};
    static final AtomicInteger[] ALLOCATED_IMAGES = new AtomicInteger[]{new AtomicInteger(), new AtomicInteger(), new AtomicInteger(), new AtomicInteger()};

    public static NativeImage createImage(int size, String name, NativeImageType type){
        // Counts four bytes per pixel, and the 4L makes the final multiply long, so a size of 512
        // adds 1,048,576.
        ALLOCATED_BYTES[type.ordinal()].getAndAdd(size*size*4L);
        ALLOCATED_IMAGES[type.ordinal()].getAndIncrement();
        return new NativeImage(size, size, true);
    }

    /**
     * Adds an image made elsewhere to the counts, skipping null images and those already freed.
     */
    public static void allocateLoading(NativeImage image, NativeImageType type) {
        if(image==null || NativeImageUtils.isDeallocated(image)) return;
        ALLOCATED_BYTES[type.ordinal()].getAndAdd(image.getWidth() * image.getHeight() * 4L);
        ALLOCATED_IMAGES[type.ordinal()].getAndIncrement();
    }

    public static void deallocate(NativeImage image, NativeImageType type){
        // Reverses the creation counts using the image's own size, then closes the image.
        ALLOCATED_BYTES[type.ordinal()].getAndAdd(image.getWidth() * image.getHeight() * -4L);
        ALLOCATED_IMAGES[type.ordinal()].getAndDecrement();
        image.close();
    }

    public static int allocatedImages(NativeImageType type){
        return ALLOCATED_IMAGES[type.ordinal()].get();
    }

    public static long allocatedBytes(NativeImageType type){
        return ALLOCATED_BYTES[type.ordinal()].get();
    }

    public static long allocatedBytes(){
        return ALLOCATED_BYTES[0].get() + ALLOCATED_BYTES[1].get()+ALLOCATED_BYTES[2].get()+ALLOCATED_BYTES[3].get();
    }


    public enum NativeImageType{
        MAP,
        HUD,
        RENDER,
        SAVE_FILE
    }
}
