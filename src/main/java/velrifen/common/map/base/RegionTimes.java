/*
 * Stores an array of long times read by index and writes it to a FriendlyByteBuf behind a boolean
 * flag. The shared EMPTY instance, 1024 zeros, is written as just the true flag and read back as
 * that same instance, so identity with EMPTY survives a round trip.
 */
package velrifen.common.map.base;

import net.minecraft.network.FriendlyByteBuf;

public record RegionTimes(long[] chunkTimes) {
    public static final RegionTimes EMPTY = new RegionTimes(new long[1024]);

    public long get(int index) {
        return chunkTimes[index];
    }

    public static RegionTimes read(FriendlyByteBuf friendlyByteBuf) {
        if (friendlyByteBuf.readBoolean()) {
            return EMPTY;
        }
        // The length comes from the stream, so arrays of any length are accepted, not only 1024.
        long[] data = new long[friendlyByteBuf.readVarInt()];
        for (int i = 0; i < data.length; i++) {
            data[i] = friendlyByteBuf.readVarLong();
        }
        return new RegionTimes(data);
    }

    public void write(FriendlyByteBuf friendlyByteBuf) {
        // This is an identity check, so a separately built array of 1024 zeros is written out in
        // full.
        if (this == EMPTY) {
            friendlyByteBuf.writeBoolean(true);
            return;
        }
        friendlyByteBuf.writeBoolean(false);
        friendlyByteBuf.writeVarInt(chunkTimes.length);
        for (long time : chunkTimes) {
            friendlyByteBuf.writeVarLong(time);
        }
    }

}
