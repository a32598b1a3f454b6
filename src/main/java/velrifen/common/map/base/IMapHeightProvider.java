/*
 * Supplies an integer height for the column at x, z.
 */
package velrifen.common.map.base;

public interface IMapHeightProvider {
    int getHeight(int x, int z);
}
