package inferno.sim;

import java.io.Serializable;

/**
 * Per-agent run statistics: exit, active and slow (jam) times.
 */
public class OccStats implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Summary statistics of one quantity.
   */
  public static class QuantityStats implements Serializable {
    private static final long serialVersionUID = 1L;
    public double min;
    public double max;
    public double avg;
    public double stddev;

    public QuantityStats(double min, double max, double avg, double stddev) {
      this.min = min;
      this.max = max;
      this.avg = avg;
      this.stddev = stddev;
    }
  }

  public OccStats() {
  }

  /**
   * Exit-time statistics over the agents that exited.
   */
  public QuantityStats getExitTimeStats(KB kb) {
    // GAP #7
    throw new UnsupportedOperationException();
  }

  /**
   * Every agent that ever existed, including pruned ones.
   */
  public Iterable<OccAgent> getAllAgentsEver(KB kb) {
    return kb.getOccs();
  }

  /** NaN if the agent has not exited. */
  public double getExitTime(OccAgent a) {
    // GAP #7
    throw new UnsupportedOperationException();
  }

  public double getActiveTime(OccAgent a) {
    // GAP #7
    throw new UnsupportedOperationException();
  }

  public double getSlowTimeTotal(OccAgent a) {
    // GAP #7
    throw new UnsupportedOperationException();
  }

  /** The longest continuous slow spell. */
  public double getSlowTimeMc(OccAgent a) {
    // GAP #7
    throw new UnsupportedOperationException();
  }
}
