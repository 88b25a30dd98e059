package inferno.sim;

import inferno.data2.ANode;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Writes the door usage CSV: the time, then the number of occupants that have used each door so
 * far, in node order. The stream is passed in on every call and never kept, because it is
 * reopened after a restore.
 */
public class DoorUsageWriter implements Serializable {
  private static final long serialVersionUID = 1L;

  private final KB d_kb;

  public DoorUsageWriter(KB kb) {
    d_kb = kb;
  }

  public void writeHeader(PrintStream out) {
    out.print("\"Time (s)\"");
    for (ANode n : d_kb.getNodes()) {
      // Header and frames both take the doors in node order, so the columns line up only while
      // that order stays the same.
      if (n.isDoor()) out.print(", \"" + n.name + "\"");
    }
    out.println();
    // Flushed after every line so the file holds whole rows if the run stops.
    out.flush();
  }

  public void writeFrame(PrintStream out, double t) {
    // English locale keeps a decimal point, since a decimal comma would split the CSV column.
    out.printf(Locale.ENGLISH, "%.2f", t);
    for (ANode n : d_kb.getNodes()) {
      if (n.isDoor()) out.printf(Locale.ENGLISH, ", %d", n.getTotalUsage());
    }
    out.println();
    out.flush();
  }
}
