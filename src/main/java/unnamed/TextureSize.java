/*
 * grid is a shared, non-final static array, so a write to it reaches every reader.
 */
package unnamed;

/**
 * The coin texture is an atlas of grid[0] columns and grid[1] rows of cells.
 */
public final class TextureSize {
    public static float[] grid = new float[]{2f, 4f};
}
