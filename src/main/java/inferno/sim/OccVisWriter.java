package inferno.sim;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Writes the binary occupant time history: one frame of occupant states per vis time.
 */
public class OccVisWriter extends AVisWriter {
  private static final long serialVersionUID = 1L;

  private static final int VERSION = 1;
  private static final int FLAGS = 0;

  public OccVisWriter(String filename) throws FileNotFoundException {
    super(filename, VERSION, FLAGS);
  }

  @Override
  protected void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException {
    // GAP #7
    throw new UnsupportedOperationException();
  }

  /**
   * Writes one frame of occupant states at time t.
   */
  public void writeFrame(KB kb, double t, List<OccAgent> agents) {
    // GAP #7
    throw new UnsupportedOperationException();
  }
}
