// Stand-in for the host application's model file reader, written from its callers in this project.
package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.function.BooleanSupplier;

/**
 * Reads a model file: a Java object stream holding an int format version followed by the model as
 * one String in the sectioned text format that inferno.parse2.SimpleParser reads.
 */
public class MerlinOIS extends ObjectInputStream {
  /** The format version this reader knows. */
  private static final int FORMAT_VERSION = 1;

  private int d_fileVersion = -1;

  public MerlinOIS(InputStream in) throws IOException {
    super(in);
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

    return (String) readObject();
  }

  /**
   * True once the header has been read and it names a format newer than this reader.
   */
  public boolean isNewer() {
    return d_fileVersion > FORMAT_VERSION;
  }

  /**
   * Answers the reader's questions about old files.
   */
  public static class DecisionMaker {
    /** Whether files from before format 1.04 get the new defaults; asked only when needed. */
    public BooleanSupplier pre104UseNewDefaults;
  }
}
