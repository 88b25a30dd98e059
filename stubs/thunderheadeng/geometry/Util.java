// Stand-in for the small geometry helpers, written from their callers in this project.
package thunderheadeng.geometry;

/** Scalar helpers. */
public final class Util {
  private Util() {
  }

  /** v clamped to [lo, hi]. */
  public static double clampT(double v, double lo, double hi) {
    return Math.min(Math.max(v, lo), hi);
  }
}
