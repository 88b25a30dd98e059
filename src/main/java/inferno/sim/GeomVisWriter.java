package inferno.sim;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes the binary geometry time history: the static geometry in the header, and the geometry
 * that changes over time in each frame.
 */
public class GeomVisWriter extends AVisWriter {
  private static final long serialVersionUID = 1L;

  private static final int VERSION = 1;
  private static final int FLAGS = 0;

  public GeomVisWriter(String filename) throws FileNotFoundException {
    super(filename, VERSION, FLAGS);
  }

  @Override
  protected void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException {
    // GAP #7
    throw new UnsupportedOperationException();
  }

  /**
   * Writes one frame of the changing geometry at time t.
   */
  public void writeFrame(KB kb, double t) {
    // GAP #7
    throw new UnsupportedOperationException();
  }
}
