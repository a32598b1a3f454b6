/*
 * Pairs a class name with an int array and moves both through a network buffer, name first, the
 * constructor reading in the order write emits.
 */
package velrifen.common.map.base;

import net.minecraft.network.FriendlyByteBuf;

public record ClassTracker(String className, int[] data) {

    public ClassTracker(FriendlyByteBuf buffer) {
        this(buffer.readUtf(), buffer.readVarIntArray());
    }


    public void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(className);
        buffer.writeVarIntArray(data);
    }
}
