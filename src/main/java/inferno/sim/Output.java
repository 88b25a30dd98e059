package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.Channels;

/**
 * Opens and closes the output streams.
 */
public class Output {

  /**
   * Static methods only.
   */
  private Output() {
  }

  /**
   * Opens a text stream on the file behind s: created or truncated on the first open, reopened at
   * the saved position after a restore.
   */
  public static PrintStream openTxtStream(SerializedOutputStream s) throws FileNotFoundException {
    // Unbuffered below the PrintStream, so each print reaches the channel and its position is
    // current whenever a snapshot is taken.
    return new PrintStream(Channels.newOutputStream(s.open()));
  }

  /**
   * Opens a text stream on a new (or truncated) file.
   */
  public static PrintStream openTxtStream(String path) throws FileNotFoundException {
    // Truncates an existing file. It has no saved position, so it cannot resume after a restore.
    return new PrintStream(new FileOutputStream(path));
  }

  /**
   * Opens a binary stream into the file behind s.getChannel(); flush() pushes every byte down to
   * that channel.
   */
  public static DataOutputStream openBinStream(SerializedOutputStream s) throws FileNotFoundException {
    // Buffered, unlike the text stream, so the channel position lags the written bytes until
    // flush().
    return new DataOutputStream(new BufferedOutputStream(Channels.newOutputStream(s.open())));
  }

  /**
   * Closes c, ignoring null and any IOException.
   */
  public static void close(Closeable c) {
    // Null is accepted, so a stream that was never opened can be passed.
    if (c == null) return;
    try {
      c.close();
    } catch (IOException e) {
      // Errors are printed rather than thrown, so closing other streams can go on.
      e.printStackTrace();
    }
  }
}
