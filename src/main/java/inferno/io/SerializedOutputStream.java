package inferno.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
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
  private boolean d_opened = false;
  /** The write position, taken from the channel when serialised. */
  private long d_pos = 0;
  /**
   * Not serialised, so it is null after a restore and currentPos falls back on the saved d_pos.
   */
  private transient FileChannel d_channel;

  /** Records the path only; the file is opened later. */
  public SerializedOutputStream(String filename) {
    d_path = filename;
  }

  /**
   * Opens the file (truncating it the first time, reopening at the saved position after a
   * restore) and returns its channel. On a reopen, bytes past the saved position (written after
   * the snapshot by an earlier run) are cut off, so the file continues from the snapshot.
   */
  public FileChannel open() throws FileNotFoundException {
    FileChannel ch = new RandomAccessFile(d_path, "rw").getChannel();
    try {
      // d_opened survives a snapshot, so a restored stream takes this branch and reopens instead
      // of truncating to 0.
      if (d_opened) {
        // In a restored copy the channel is null, so this is the position saved when the snapshot
        // was written.
        d_pos = currentPos();
        ch.truncate(d_pos);
        ch.position(d_pos);
      } else {
        ch.truncate(0);
      }
    } catch (IOException e) {
      // The new channel is closed so a failed open leaves no file handle; a close failure rides
      // along as suppressed.
      try {
        ch.close();
      } catch (IOException e2) {
        e.addSuppressed(e2);
      }
      // Rethrown as FileNotFoundException to fit the signature, with the IOException kept as
      // cause.
      FileNotFoundException fnf = new FileNotFoundException(d_path + ": " + e.getMessage());
      fnf.initCause(e);
      throw fnf;
    }
    d_opened = true;
    d_channel = ch;
    return ch;
  }

  /** The channel of the open file, or null before {@link #open()}. */
  public FileChannel getChannel() {
    return d_channel;
  }

  /** The write position: the open channel's, the end of a closed one's file, else the saved one. */
  private long currentPos() throws IOException {
    if (d_channel == null) return d_pos;
    return d_channel.isOpen() ? d_channel.position() : new File(d_path).length();
  }

  private void writeObject(ObjectOutputStream s) throws IOException {
    // The position is taken just before the default fields are written, so the snapshot holds
    // where writing stood.
    d_pos = currentPos();
    s.defaultWriteObject();
  }
}
