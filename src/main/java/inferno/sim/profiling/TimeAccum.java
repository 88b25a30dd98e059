package inferno.sim.profiling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds up wall time per label over many begin/end pairs. Labels may nest. Ending a label that is
 * not running, or beginning one that is, is harmless. Start stamps are transient, so a restored
 * accumulator keeps its totals but no running label.
 */
public class TimeAccum implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Total seconds per label, in order of first use. */
  private final Map<String, Double> d_totals = new LinkedHashMap<>();
  /** Start stamps (System.nanoTime) of the running labels. */
  private transient Map<String, Long> d_starts = new HashMap<>();

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    // The transient map is null after deserialization; without this, begin would fail.
    d_starts = new HashMap<>();
  }

  /**
   * Starts timing label. If it is already running, the earlier start is kept.
   */
  public synchronized void begin(String label) {
    // A label is registered at its first begin, so the summary keeps first-use order and lists a
    // label before it ever ends.
    if (!d_totals.containsKey(label)) {
      d_totals.put(label, 0.0);
    }
    // A repeated begin keeps the first stamp, so a nested begin of the same label is counted once.
    if (!d_starts.containsKey(label)) {
      d_starts.put(label, System.nanoTime());
    }
  }

  /**
   * Stops timing label and adds the elapsed time. Does nothing if the label is not running.
   */
  public synchronized void end(String label) {
    Long start = d_starts.remove(label);
    if (start == null) return;
    // Nanoseconds to seconds: 1.5e9 ns gives 1.5 s. nanoTime stamps only compare within one JVM,
    // which is why they are transient.
    double dt = (System.nanoTime() - start) * 1e-9;
    d_totals.merge(label, dt, Double::sum);
  }

  /**
   * The total time of label in seconds, including the running part if it is running now.
   */
  public synchronized double getTime(String label) {
    double t = d_totals.getOrDefault(label, 0.0);
    Long start = d_starts.get(label);
    if (start != null) {
      t += (System.nanoTime() - start) * 1e-9;
    }
    return t;
  }

  /**
   * Prints each label with its time and its share of rootLabel's time.
   */
  public synchronized void printSummary(PrintStream out, String rootLabel) {
    double root = getTime(rootLabel);
    int width = 10;
    for (String label : d_totals.keySet()) {
      // The label column widens to the longest label, with a minimum of 10.
      width = Math.max(width, label.length());
    }
    out.printf("%-" + width + "s  %12s  %8s%n", "LABEL", "TIME (s)", "% " + rootLabel);
    for (String label : d_totals.keySet()) {
      double t = getTime(label);
      // No percentage when the root time is 0, which avoids dividing by zero. The blanks keep the
      // column width.
      String pct = root > 0 ? String.format("%7.1f%%", 100.0 * t / root) : "        ";
      out.printf("%-" + width + "s  %12.3f  %s%n", label, t, pct);
    }
    out.flush();
  }
}
