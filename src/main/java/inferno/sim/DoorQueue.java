package inferno.sim;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The queue of a flow-limited door. Agents are released through the door at its flow rate times
 * its width: each step adds rate·width·dt passages, and an agent that reaches the door edge passes
 * only while a whole passage is left; otherwise it waits at the edge and counts as queued.
 * <p>
 * Every door crossing is reported through a DoorQueue: the door's own queue, or for a door
 * without one the unlimited stand-in of {@link ANode#getCrossing()}.
 */
public class DoorQueue implements Serializable {
  private static final long serialVersionUID = 1L;

  private final ANode d_door;
  private final IDoorFlowrate d_flow;
  private final double d_width;

  /** Passages available now; at most one is saved up while nobody passes. */
  private double d_credit = 1.0;
  /** The agents refused during the current step. */
  private Set<OccAgent> d_held = newSet();
  /** The agents refused during the last completed step: the queue. */
  private Set<OccAgent> d_queued = newSet();

  public DoorQueue(ANode door, IDoorFlowrate flow, double width) {
    d_door = door;
    d_flow = flow;
    d_width = width;
  }

  private static Set<OccAgent> newSet() {
    return Collections.newSetFromMap(new IdentityHashMap<OccAgent, Boolean>());
  }

  /** The door node. */
  public ANode getDoor() {
    return d_door;
  }

  /**
   * The flow in persons per second; +Infinity without a limit.
   */
  public double getFlowRate() {
    if (d_flow == null || d_flow.isUnlimited()) return Double.POSITIVE_INFINITY;
    return d_flow.getRate() * d_width;
  }

  /**
   * Asks for agent a to pass now. True uses up one passage; false holds the agent in the queue.
   */
  public synchronized boolean tryPass(OccAgent a) {
    double rate = getFlowRate();
    if (rate != Double.POSITIVE_INFINITY) {
      if (d_credit < 1.0) {
        d_held.add(a);
        return false;
      }
      d_credit -= 1.0;
    }
    d_held.remove(a);
    d_queued.remove(a);
    return true;
  }

  /**
   * Advances the queue by dt: adds the passages of dt and makes the agents held during the step
   * the queue.
   */
  public synchronized void update(double dt) {
    double add = getFlowRate() * dt;
    if (add != Double.POSITIVE_INFINITY) {
      d_credit = Math.min(d_credit + add, Math.max(1.0, add));
    }
    d_queued = d_held;
    d_held = newSet();
  }

  /** The number of agents waiting at the door. */
  public synchronized int getQueueSize() {
    return d_queued.size();
  }
}
