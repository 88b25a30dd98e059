package inferno.io;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.nio.channels.FileChannel;

/**
 * An output file that survives a snapshot: it keeps its path, whether it was opened and its write
 * position, and reopens the same file at that position after a restore. The first open creates or
 * truncates the file.
 */
public class SerializedOutputStream implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String d_path;
  private transient FileChannel d_channel;

  /** Records the path only; the file is opened later. */
  public SerializedOutputStream(String filename) {
    d_path = filename;
  }

  public String getPath() {
    return d_path;
  }

  /**
   * Opens the file (truncating it the first time, reopening at the saved position after a
   * restore) and returns its channel.
   */
  public FileChannel open() throws FileNotFoundException {
    // GAP #7
    throw new UnsupportedOperationException();
  }

  /** The channel of the open file, or null before {@link #open()}. */
  public FileChannel getChannel() {
    return d_channel;
  }
}
