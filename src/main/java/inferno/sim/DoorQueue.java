package inferno.sim;

import java.io.Serializable;

/**
 * The queue of a flow-limited door. Agents are released through the door at its flow rate times
 * its width: each step adds rate·width·dt passages, and an agent that reaches the door edge passes
 * only while a whole passage is left; otherwise it waits at the edge.
 */
public class DoorQueue implements Serializable {
  private static final long serialVersionUID = 1L;

  private final IDoorFlowrate d_flow;
  private final double d_width;

  /** Passages available now; at most one is saved up while nobody passes. */
  private double d_credit = 1.0;

  public DoorQueue(IDoorFlowrate flow, double width) {
    d_flow = flow;
    d_width = width;
  }

  /**
   * The flow in persons per second; +Infinity without a limit.
   */
  private double getFlowRate() {
    if (d_flow == null || d_flow.isUnlimited()) return Double.POSITIVE_INFINITY;
    return d_flow.getRate() * d_width;
  }

  /**
   * Asks for an agent to pass now. True uses up one passage; false means it waits.
   */
  public synchronized boolean tryPass() {
    // An unlimited door always lets the agent through and uses no credit.
    if (getFlowRate() == Double.POSITIVE_INFINITY) return true;
    if (d_credit < 1.0) return false;
    d_credit -= 1.0;
    return true;
  }

  /**
   * Advances the queue by dt: adds the passages of dt.
   */
  public synchronized void update(double dt) {
    double add = getFlowRate() * dt;
    // Infinite flow leaves the credit alone; adding Infinity would keep it there for good.
    if (add != Double.POSITIVE_INFINITY) {
      // Idle time saves up at most one passage, or all of one large step; flow 0.6/s with dt 0.5
      // adds 0.3, capped at 1.
      d_credit = Math.min(d_credit + add, Math.max(1.0, add));
    }
  }
}
