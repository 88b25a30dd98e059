package inferno.sim;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Run parameters. Every number, flag and file name can be set from the input file by its field
 * name through {@link #set(String, String)}.
 */
public class Param implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Progress and summary messages; restored to System.out after a restore. */
  public transient PrintStream out = System.out;
  /** Errors and warnings; restored to System.err after a restore. */
  public transient PrintStream err = System.err;

  // time stepping
  public double dt_init = 0.025;
  public double max_time = 0;
  public double dt_vis = 0.1;
  public double dt_csv_data = 1.0;
  public double dt_snapshot = 0;
  public double dt_wall_meta = 1.0;
  public double door_queue_update_interval = 1.0;
  /**
   * volatile so a write from another thread is seen by readers without locking. The same holds for
   * show_vis.
   */
  public volatile int slower = 0;
  public boolean realtime = false;
  public boolean shutdown_empty = true;

  // behaviour
  public double max_trim_error = 0.01;
  public boolean handle_collisions = true;
  public boolean reactive_steering = true;
  public volatile boolean show_vis = false;

  // outputs
  public String out_summary = "out_summary.txt";
  public String out_performance = "out_performance.txt";
  public String out_occ_time_history = "out_occupants.bin";
  public String out_geom_time_history = "out_geometry.bin";
  public String out_room_usage = "out_rooms.csv";
  public String out_door_usage = "out_doors.csv";
  public String out_snapshot_base = "out";
  public String out_occ_individual = "out_occ_{id}.csv";
  public String out_occ_cumulative = "out_occupants_cumulative.csv";

  public Param() {
  }

  /**
   * Names every output file after base, for example base "model" gives "model_summary.txt".
   * The snapshot base becomes base itself.
   */
  public void setOutputBase(String base) {
    // Each name keeps the suffix of its default. Base "model" gives "model_occupants.bin" and
    // "model_occ_{id}.csv".
    out_summary = base + "_summary.txt";
    out_performance = base + "_performance.txt";
    out_occ_time_history = base + "_occupants.bin";
    out_geom_time_history = base + "_geometry.bin";
    out_room_usage = base + "_rooms.csv";
    out_door_usage = base + "_doors.csv";
    out_snapshot_base = base;
    out_occ_individual = base + "_occ_{id}.csv";
    out_occ_cumulative = base + "_occupants_cumulative.csv";
  }

  /**
   * Sets the field named key from its text, by the field's type (double, int, boolean or
   * String). An unknown key, a field of another type or a bad number prints a warning and is
   * ignored.
   */
  public void set(String key, String value) {
    try {
      // getField finds public fields only. A private field such as serialVersionUID counts as
      // unknown. out and err are found, but their type falls to the warning branch.
      Field f = Param.class.getField(key);
      Class<?> type = f.getType();
      if (type == double.class) {
        // A bad number throws NumberFormatException, an IllegalArgumentException, so the catch
        // below reports it.
        f.setDouble(this, Double.parseDouble(value));
      } else if (type == int.class) {
        f.setInt(this, Integer.parseInt(value));
      } else if (type == boolean.class) {
        // parseBoolean never throws: any text other than "true" (in any case) sets false.
        f.setBoolean(this, Boolean.parseBoolean(value));
      } else if (type == String.class) {
        // The text is stored as is, not trimmed.
        f.set(this, value);
      } else {
        err.println("Warning: parameter '" + key + "' cannot be set from text");
      }
    } catch (NoSuchFieldException e) {
      err.println("Warning: unknown parameter '" + key + "' ignored");
    } catch (IllegalArgumentException | IllegalAccessException e) {
      err.println("Warning: bad value '" + value + "' for parameter '" + key + "' ignored");
    }
  }

  /**
   * Restore transient members.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    // Transient fields come back null from deserialization, so they are set again here.
    out = System.out;
    err = System.err;
  }
}
