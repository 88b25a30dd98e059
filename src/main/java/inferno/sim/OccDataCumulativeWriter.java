package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Locale;

/** Writes cumulative occupant statistics to a text output file.
 */
public class OccDataCumulativeWriter {
  public OccDataCumulativeWriter() { }

  /** Opens a file for occupant cumulative statistics.
   * @see #close(PrintStream)
   * @return The opened stream
   */
  public static PrintStream open(Param param) throws FileNotFoundException {
    // Output path comes from param.out_occ_cumulative.
    return Output.openTxtStream(new SerializedOutputStream(param.out_occ_cumulative));
  }

  public static void close(PrintStream ps){
    Output.close(ps);
  }

  /** Writes a header for occupant statistics.
   */
  public static void writeHeader(PrintStream out) {
    final String format = "%6s, %9s, %9s, %9s, %9s, %9s%n";
    // Header uses the same widths as writeData so columns line up.
    out.printf(format, "id", "name", "exit time(s)", "active time(s)", "jam time total(s)",
        "jam time max continuous(s)");
    out.flush();
  }

  /**
   * Returns a formatted string for a double.
   * @param strFormat If value is not NaN, String.format(strFormat, value) is returned.
   * @param strNaN If value is NaN, strNaN is returned.
   * @param value The double value to get text for.
   * @return Formatted text, or strNaN.
   */
  private static String strFormatValue(String strFormat, String strNaN, double value) {
    // Locale.ENGLISH keeps a dot as decimal separator, since the comma already separates columns.
    return (Double.isNaN(value) ? strNaN : String.format(Locale.ENGLISH, strFormat, value));
  }

  /** Writes a line of data for each occupant returned by the statistics.
   */
  public static void writeData(PrintStream out, KB kb, OccStats stats) {
    String fmtTimes = "%.3f";

    // Lists every agent that ever existed, including those that exited; missing times (NaN) are
    // written as a blank.
    for (OccAgent oa : stats.getAllAgentsEver(kb)) {
      // Quoted because names may contain spaces or commas.
      String name = "\"" + oa.getOcc().name + "\"";
      out.printf("%06d, %9s, %9s, %9s, %9s, %9s%n", oa.getId(), name,
          strFormatValue(fmtTimes, " ", stats.getExitTime(oa)),
          strFormatValue(fmtTimes, " ", stats.getActiveTime(oa)),
          strFormatValue(fmtTimes, " ", stats.getSlowTimeTotal(oa)),
          strFormatValue(fmtTimes, " ", stats.getSlowTimeMc(oa))
          );
    }
    out.flush();
  }
}
