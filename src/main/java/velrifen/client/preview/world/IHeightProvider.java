package velrifen.client.preview.world;

/**
 * Surface heights by block position, for shading the block view.
 */
public interface IHeightProvider {
    /**
     * The height at the block column, or defaultValue when the chunk holding it is not known.
     */
    int get(int blockX, int blockZ, int defaultValue);
}
