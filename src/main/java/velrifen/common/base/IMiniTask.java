package velrifen.common.base;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A small job that ServerManager ticks once per server tick until update returns false.
 */
public interface IMiniTask extends IInteruptable {
    /**
     * @param startTime the server tick start in milliseconds, to keep the work within the tick
     * @return false once the task is done and can be dropped
     */
    boolean update(long startTime);

    boolean hasClientOverlay();

    byte getClientDataId();

    void writeData(FriendlyByteBuf buffer);
}
