package inferno.sim;

import java.io.Serializable;

/**
 * The per-step goal logic of an agent: ends reached goals, begins the next one and takes its
 * steering behaviour; after the last goal the agent is done.
 */
public class AiCore implements Serializable {
  private static final long serialVersionUID = 1L;

  public AiCore() {
  }

  public void update(Engine engine, KB kb, OccAgent agent) {
    // GAP #6
    throw new UnsupportedOperationException();
  }
}
