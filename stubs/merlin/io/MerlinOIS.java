// Stand-in for the host application's model file reader, written from its callers in this project.
package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Reads a model file. The file is a Java object stream holding an int format version followed by
 * the model as one String in the sectioned text format that inferno.parse2.SimpleParser reads.
 * writeModel() makes such a file. Only Strings may be read back: any other class in the stream is
 * rejected.
 */
public class MerlinOIS extends ObjectInputStream {
  /** The format version this reader writes and reads. */
  public static final int FORMAT_VERSION = 1;

  private int d_fileVersion = -1;

  public MerlinOIS(InputStream in) throws IOException {
    super(in);

    setObjectInputFilter(info -> info.serialClass() == null || info.serialClass() == String.class
            ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
  }

  /**
   * Reads the header and the model text. A file from a newer format version is refused with an
   * IOException, and isNewer() then says so. This stand-in knows a single format version, so no
   * file is old enough to consult the decision maker.
   */
  public String readModel(DecisionMaker dm) throws IOException, ClassNotFoundException {
    d_fileVersion = readInt();

    if (isNewer())
      throw new IOException("model file has format version " + d_fileVersion
              + ", newer than the supported version " + FORMAT_VERSION);

    if (d_fileVersion < 1)
      throw new IOException("not a model file: bad format version " + d_fileVersion);

    Object o = readObject();

    if (!(o instanceof String))
      throw new InvalidObjectException("model file holds no model text");

    return (String) o;
  }

  /**
   * True once the header has been read and it names a format newer than this reader.
   */
  public boolean isNewer() {
    return d_fileVersion > FORMAT_VERSION;
  }

  /**
   * Writes a model file holding text, in the current format version. The stream is flushed, not
   * closed.
   */
  public static void writeModel(OutputStream out, String text) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(out);

    oos.writeInt(FORMAT_VERSION);
    oos.writeObject(text);
    oos.flush();
  }

  /**
   * Answers the reader's questions about old files.
   */
  public static class DecisionMaker {
    /** Whether files from before format 1.04 get the new defaults; asked only when needed. */
    public BooleanSupplier pre104UseNewDefaults;

    public DecisionMaker() {
    }
  }
}
