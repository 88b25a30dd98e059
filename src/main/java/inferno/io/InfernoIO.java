package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes engine snapshots.
 */
public class InfernoIO {
  private Throwable d_error;

  /**
   * Serialises the whole engine to path. Returns false on failure and keeps the cause for
   * {@link #getError()}.
   */
  public boolean writeSnapshot(String path, Engine engine) {
    // Cleared first so getError reports only the latest call.
    d_error = null;
    try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
      out.writeObject(engine);
      return true;
    } catch (IOException | RuntimeException e) {
      d_error = e;
      return false;
    }
  }

  /** The cause of the last failure, or null. */
  public Throwable getError() {
    return d_error;
  }
}
