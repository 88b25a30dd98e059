// Stand-in for the wall-clock timer, written from its callers in this project.
package thunderheadeng.util;

/** A wall-clock stopwatch. */
public class theTimer {
  private long d_start = System.nanoTime();

  /** Restarts the clock. */
  public void reset() {
    d_start = System.nanoTime();
  }

  /** Wall-clock seconds since the last reset (or construction). */
  public double curr() {
    return (System.nanoTime() - d_start) * 1e-9;
  }
}
