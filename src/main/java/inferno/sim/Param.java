package inferno.sim;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Run parameters. Every field can be set from the input file by its name through
 * {@link #set(String, String)}.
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
   * Sets the field named key from its text, by the field's type (double, int, long, float,
   * boolean or String). An unknown key or a bad value prints a warning and is ignored.
   */
  public void set(String key, String value) {
    Field f;
    try {
      f = Param.class.getField(key);
    } catch (NoSuchFieldException e) {
      err.println("Warning: unknown parameter '" + key + "' ignored");
      return;
    }
    if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
      err.println("Warning: parameter '" + key + "' cannot be set");
      return;
    }
    String v = value.trim();
    Class<?> type = f.getType();
    try {
      if (type == double.class) {
        f.setDouble(this, Double.parseDouble(v));
      } else if (type == int.class) {
        f.setInt(this, Integer.parseInt(v));
      } else if (type == long.class) {
        f.setLong(this, Long.parseLong(v));
      } else if (type == float.class) {
        f.setFloat(this, Float.parseFloat(v));
      } else if (type == boolean.class) {
        f.setBoolean(this, parseBoolean(v));
      } else if (type == String.class) {
        f.set(this, v);
      } else {
        err.println("Warning: parameter '" + key + "' cannot be set from text");
      }
    } catch (IllegalArgumentException | IllegalAccessException e) {
      err.println("Warning: bad value '" + value + "' for parameter '" + key + "' ignored");
    }
  }

  private static boolean parseBoolean(String v) {
    if (v.equalsIgnoreCase("true") || v.equals("1")) return true;
    if (v.equalsIgnoreCase("false") || v.equals("0")) return false;
    throw new IllegalArgumentException(v);
  }

  /**
   * Restore transient members.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    out = System.out;
    err = System.err;
  }
}
