package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.ai.IIdleGoal;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Locale;

/** Writes one occupant's output data to file, for each marked time point.
 * The columns are defined in {@link #writeHeader()}.
 */
public class OccDataWriter implements Serializable, Closeable {
  private static final long serialVersionUID = 1L;

  private OccAgent d_oa;
  private SerializedOutputStream d_stream;
  private transient PrintStream d_out;

  /** Makes an output agent data writer.
   * See also #open(Param).
   * @param param Parameters holding the output file name pattern
   * @param oa The specific agent to write data for
   */
  public OccDataWriter(Param param, OccAgent oa) {
    d_oa = oa;
    d_out = null;
    // Each agent gets its own file by replacing {id} with its padded id and name.
    String name = param.out_occ_individual.replace("{id}",
        String.format("%05d_%s", d_oa.getOcc().id, d_oa.getOcc().name));
    d_stream = new SerializedOutputStream(name);
  }

  /**
   * @param param Unused
   * @throws FileNotFoundException
   */
  public void open(Param param) throws FileNotFoundException {
    // The PrintStream is transient, so after deserialization open must be called again before
    // writing.
    d_out = Output.openTxtStream(d_stream);
  }

  @Override
  public void close() {
    Output.close(d_out);
  }

  /** Writes a header line with the column names.
   * The number of columns must match the writeFrame output.
   */
  public void writeHeader() {
    // Column count and order must match writeFrame.
    d_out.printf("%9s, %6s, %9s, %9s, %9s, %9s, %9s, %9s, %11s, %8s%n", "t(s)", "id", "name",
                 "active", "x(m)", "y(m)", "z(m)", "v(m/s)", "distance(m)", "location");
    d_out.flush();
  }

  /**
   * Returns a formatted string for a double.
   * @param strFormat If value is not NaN, String.format(strFormat, value) is returned.
   * @param strNaN If value is NaN, strNaN is returned.
   * @param value The double value to get text for.
   * @return Formatted text, or strNaN.
   */
  private static String strFormatValue(String strFormat, String strNaN, double value) {
    // Locale.ENGLISH keeps a dot as decimal separator, since commas separate the columns.
    return (Double.isNaN(value) ? strNaN : String.format(Locale.ENGLISH, strFormat, value));
  }

  /** Writes a frame of data for this agent.
   * See {@link #writeHeader()} for the columns.
   * @param t The simulation time (s)
   */
  public void writeFrame(double t) {
    String name = "\"" + d_oa.getOcc().name + "\"";   //quoted since names may contain spaces
    // An agent counts as inactive while idle or once done.
    String active = d_oa.getAiCore() instanceof IIdleGoal || d_oa.isDone() ? "0" : "1";
    ANode cnode = d_oa.getOcc().curNode;
    String location = cnode == null ? " " : "\"" + cnode.name + "\"";
    String fmtPos = "%.3f";
    d_out.printf("%9s, %6d, %9s, %9s, %9s, %9s, %9s, %9s, %11s, %8s%n",
        strFormatValue(fmtPos, " ", t), d_oa.getId(), name, active,
        strFormatValue(fmtPos, " ", d_oa.getPos().x), strFormatValue(fmtPos, " ", d_oa.getPos().y), strFormatValue(fmtPos, " ", d_oa.getPos().z),
        strFormatValue(fmtPos, " ", d_oa.getVel().length()), strFormatValue(fmtPos, " ", d_oa.getOcc().totalDistanceMeters), location);
    // Flushed each frame so the file is current even if the run stops early.
    d_out.flush();
  }
}
