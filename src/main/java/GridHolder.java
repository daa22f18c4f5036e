/**
 * Holds one public two-dimensional int array, parts, with no behaviour of its own.
 */
public final class GridHolder {

    public int[][] parts;
}
