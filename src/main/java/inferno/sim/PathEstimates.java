package inferno.sim;

import java.io.Serializable;

/**
 * Path and time estimates that the planners read, kept up to date by background workers. The
 * workers are transient and re-created after a restore.
 */
public class PathEstimates implements Serializable {
  private static final long serialVersionUID = 1L;

  private final KB d_kb;

  public PathEstimates(KB kb) {
    d_kb = kb;
  }

  /**
   * Sets up the estimates and starts the workers.
   */
  public void init() {
    // GAP #5
    throw new UnsupportedOperationException();
  }

  /**
   * Blocks until every worker is idle.
   */
  public void pauseWorkers() {
    // GAP #5
    throw new UnsupportedOperationException();
  }

  public void resumeWorkers() {
    // GAP #5
    throw new UnsupportedOperationException();
  }

  /**
   * Refreshes the door queue estimates cache.
   */
  public void updateDoorQueues() {
    // GAP #5
    throw new UnsupportedOperationException();
  }
}
