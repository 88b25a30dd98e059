package inferno.sim;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds cycles of agents that block each other and marks one agent in each cycle, which then gets
 * a free pass.
 * <p>
 * An agent that stands still points at the occupant its last steer reported in the way; each agent
 * points at no more than one, so following the pointers from any agent ends in at most one cycle.
 * In each cycle the agent with the highest priority is marked until the next run.
 */
public class CycleBreaker {

  /** Below this speed, in m/s, an agent counts as standing. */
  private static final double STANDING = 0.05;

  private CycleBreaker() {
  }

  /**
   * Sim seconds between runs of {@link #resolve}: the longest persist time of the agents, the
   * time a raised priority lasts; 0 (never) without agents.
   */
  public static double getUpdateInterval(List<OccAgent> agents) {
    // Starts at 0, so an empty list gives 0.
    double interval = 0;
    for (OccAgent a : agents) {
      interval = Math.max(interval, a.getOcc().persistTime);
    }
    return interval;
  }

  public static void resolve(KB kb, double dt, List<OccAgent> agents) {
    // Agents are keyed by identity.
    Map<OccAgent, OccAgent> blockedBy = new IdentityHashMap<>();
    for (OccAgent a : agents) {
      OccAgent b = blocker(a);
      if (b != null) blockedBy.put(a, b);
    }
    List<OccAgent> marked = new ArrayList<>();
    Map<OccAgent, Integer> visit = new IdentityHashMap<>();
    int pass = 0;
    // Each agent is stamped with the pass that first reaches it, so every agent is walked only
    // once overall.
    for (OccAgent start : blockedBy.keySet()) {
      pass++;
      OccAgent a = start;
      while (a != null && !visit.containsKey(a)) {
        visit.put(a, pass);
        a = blockedBy.get(a);
      }
      // The walk ended at an agent from an earlier pass (that cycle is already handled), or at the
      // end of a chain with no cycle.
      if (a == null || visit.get(a) != pass) continue;
      // a lies on a cycle first reached in this pass
      OccAgent best = a;
      // One trip round the cycle from a; on equal priority the first agent found stays best.
      for (OccAgent c = blockedBy.get(a); c != a; c = blockedBy.get(c)) {
        if (c.getPriority(kb) > best.getPriority(kb)) best = c;
      }
      marked.add(best);
    }
    // Replaces the marks of the previous run, so an agent stays marked only while its cycle lasts.
    kb.setCycleBreakers(marked);
  }

  /** The occupant that keeps a standing agent from moving, or null. */
  private static OccAgent blocker(OccAgent a) {
    // A done agent, one with no steer yet, or one faster than STANDING points at nobody.
    if (a.isDone() || a.getLastSteer() == null || a.getVel().length() > STANDING) return null;
    OccAgent[] hit = a.getLastSteer().hitOccs;
    // Only the first hit occupant counts, so each agent has at most one pointer.
    OccAgent b = hit == null || hit.length == 0 ? null : hit[0];
    return b == null || b.isDone() ? null : b;
  }
}
