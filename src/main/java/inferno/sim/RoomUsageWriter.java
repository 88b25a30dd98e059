package inferno.sim;

import java.io.PrintStream;
import java.io.Serializable;

/**
 * Writes the room usage CSV. The stream is passed in on every call and never kept, because it is
 * reopened after a restore.
 */
public class RoomUsageWriter implements Serializable {
  private static final long serialVersionUID = 1L;

  private final KB d_kb;

  public RoomUsageWriter(KB kb) {
    d_kb = kb;
  }

  public void writeHeader(PrintStream out) {
    // GAP #7
    throw new UnsupportedOperationException();
  }

  public void writeFrame(PrintStream out, double t) {
    // GAP #7
    throw new UnsupportedOperationException();
  }
}
