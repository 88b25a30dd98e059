package inferno.sim;

import inferno.data2.ai.IIdleGoal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-agent run statistics: exit, active and slow (jam) times. The agents record their own steps
 * in parallel, so every access is synchronized.
 */
public class OccStats implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Summary statistics of one quantity.
   */
  public static class QuantityStats {
    public double min;
    public double max;
    public double avg;
    public double stddev;

    private QuantityStats(double min, double max, double avg, double stddev) {
      this.min = min;
      this.max = max;
      this.avg = avg;
      this.stddev = stddev;
    }
  }

  /** The times of one agent. */
  private static class Times implements Serializable {
    private static final long serialVersionUID = 1L;
    double exit = Double.NaN;
    double active;
    double slowTotal;
    double slowMc;
    /** The slow spell running now; 0 when the agent is not slow. */
    double slowSpell;
  }

  private final Map<OccAgent, Times> d_times = new HashMap<>();

  private Times times(OccAgent a) {
    // Only the record methods create entries. The getters use get, so reading an unknown agent
    // adds nothing.
    return d_times.computeIfAbsent(a, k -> new Times());
  }

  /**
   * Records one step of dt of an agent that is not done: active time unless it idles (as
   * OccDataWriter's active column); slow tells whether it moved at or below its slow speed.
   */
  public synchronized void recordStep(OccAgent a, double dt, boolean slow) {
    Times t = times(a);
    // Steps under an idle goal add to no active time.
    if (!(a.getAiCore() instanceof IIdleGoal)) t.active += dt;
    if (slow) {
      t.slowSpell += dt;
      t.slowTotal += dt;
      // The spell grows before the max is taken, so a spell still running counts. Slow 0.5 s, then
      // fast, then slow 0.3 s gives slowTotal 0.8 and slowMc 0.5.
      t.slowMc = Math.max(t.slowMc, t.slowSpell);
    } else {
      // Any step that is not slow ends the spell.
      t.slowSpell = 0;
    }
  }

  /** Records the time t at which the agent exited. */
  public synchronized void recordExit(OccAgent a, double t) {
    Times times = times(a);
    times.exit = t;
    // Exiting ends the spell; slowMc already holds its length.
    times.slowSpell = 0;
  }

  /**
   * Exit-time statistics over the agents that exited (population standard deviation); all NaN
   * when none has.
   */
  public synchronized QuantityStats getExitTimeStats(KB kb) {
    int n = 0;
    double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, sum = 0, sumSq = 0;
    for (OccAgent a : getAllAgentsEver(kb)) {
      double t = getExitTime(a);
      // Agents with no exit time are left out of n and the sums.
      if (Double.isNaN(t)) continue;
      n++;
      min = Math.min(min, t);
      max = Math.max(max, t);
      sum += t;
      sumSq += t * t;
    }
    if (n == 0) {
      return new QuantityStats(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }
    double avg = sum / n;
    // Variance is the mean of squares minus the square of the mean, clamped at 0 because rounding
    // can push it just below when all times are equal. Times 10 and 20 give avg 15 and 250 - 225 =
    // 25, so stddev 5.
    return new QuantityStats(min, max, avg, Math.sqrt(Math.max(0, sumSq / n - avg * avg)));
  }

  /**
   * Every agent that ever existed, including pruned ones.
   */
  public Iterable<OccAgent> getAllAgentsEver(KB kb) {
    return kb.getOccs();
  }

  /** NaN if the agent has not exited. */
  public synchronized double getExitTime(OccAgent a) {
    Times t = d_times.get(a);
    return t == null ? Double.NaN : t.exit;
  }

  public synchronized double getActiveTime(OccAgent a) {
    Times t = d_times.get(a);
    return t == null ? 0 : t.active;
  }

  public synchronized double getSlowTimeTotal(OccAgent a) {
    Times t = d_times.get(a);
    return t == null ? 0 : t.slowTotal;
  }

  /** The longest continuous slow spell. */
  public synchronized double getSlowTimeMc(OccAgent a) {
    Times t = d_times.get(a);
    return t == null ? 0 : t.slowMc;
  }
}
