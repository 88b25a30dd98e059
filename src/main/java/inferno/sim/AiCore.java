package inferno.sim;

import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IIdleGoal;

import java.io.Serializable;
import java.util.List;

/**
 * The per-step goal logic of an agent: ends reached goals, begins the next one and takes its
 * steering behaviour; after the last goal the agent is done. The agent holds an {@link Idle} core
 * while an idle goal runs, so that the core tells whether the agent is active.
 */
public class AiCore implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The core of an agent that runs an idle goal. */
  public static class Idle extends AiCore implements IIdleGoal {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Moves on to the next goal once the running one is reached or the agent went out.
   */
  public void update(Engine engine, KB kb, OccAgent agent) {
    IGoalInstance inst = agent.getGoalInstance();
    // The running goal stays unless it is reached or the agent has an exit door; with no instance
    // the next goal begins.
    if (inst != null && agent.getExitDoor() == null && !inst.isReached(kb, agent)) return;
    next(kb, agent);
  }

  /**
   * Ends the running goal and begins the next one, skipping null goals (unknown goal keywords).
   * After the last goal, or once the agent went out, the agent is done.
   */
  void next(KB kb, OccAgent agent) {
    IGoalInstance inst = agent.getGoalInstance();
    // The running goal is ended before the next one begins, so its end effects come first.
    if (inst != null) inst.end(kb, agent);
    List<IGoal> goals = agent.getOcc().goal;
    int ix = agent.getGoalIx() + 1;
    while (goals != null && ix < goals.size() && goals.get(ix) == null) ix++;
    // An exit door finishes the agent even when goals remain; so do a null goal list and running
    // past the last goal.
    if (agent.getExitDoor() != null || goals == null || ix >= goals.size()) {
      agent.finish(kb);
    } else {
      agent.beginGoal(kb, ix, goals.get(ix));
    }
  }
}
