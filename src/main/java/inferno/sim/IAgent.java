package inferno.sim;

/**
 * An agent stepped by the engine. The methods run in parallel on pool threads, each touching only
 * its own agent or shared state under a lock, and throw no checked exception.
 */
public interface IAgent {

  /**
   * True once the agent has finished. KB.pruneFinishedAgents drops it from the live list, and KB's
   * scans skip it until then.
   */
  boolean isDone();

  /**
   * Set-up on a fresh start.
   * @return false if the agent is invalid and must be removed
   */
  boolean init(KB kb, Param p);

  /**
   * Steering calculation.
   */
  void preMove(KB kb, Param p, double dt);

  /**
   * Moves the agent.
   */
  void update(KB kb, Param p, double dt);
}
