package velrifen.common.utils.misc;

/**
 * Detail level of the task minimap: each step halves the pixels per chunk (16, 8, 4). AUTO picks
 * the finest level that fits the memory budget.
 */
public enum Lod {
    AUTO(-1),
    FULL(0),
    HALF(1),
    QUARTER(2);

    int scale;

    Lod(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return this.scale;
    }
}
