package inferno.sim;

import java.util.List;

/**
 * Finds cycles of agents that block each other and marks one agent in each cycle, which then gets
 * a free pass.
 */
public class CycleBreaker {

  private CycleBreaker() {
  }

  /**
   * Sim seconds between runs of {@link #resolve}; 0 means never.
   */
  public static double getUpdateInterval(List<OccAgent> agents) {
    // GAP #6
    throw new UnsupportedOperationException();
  }

  public static void resolve(KB kb, double dt, List<OccAgent> agents) {
    // GAP #6
    throw new UnsupportedOperationException();
  }
}
