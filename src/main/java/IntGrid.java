/**
 * Pairs a two-dimensional int array with a two-dimensional byte array; both stay null until
 * assigned.
 */
public final class IntGrid {
  public int[][] rows;
  public byte[][] flags;
}
