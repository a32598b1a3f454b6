package velrifen.common.base;

/**
 * Prepared work that can be cancelled while it still runs off-thread.
 */
public interface IInteruptable {
    void interrupt();
}
