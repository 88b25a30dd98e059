/*
 * Runs the example model once for the whole class, then reads back each output file it writes.
 * These are the per-occupant and cumulative CSVs, room and door usage, the density CSV and .dat,
 * the binary occupant and geometry histories, and the summary and performance report. A final test
 * resumes a second engine from a snapshot. runModel fills the shared s_run and s_base that every
 * other test reads. snapshotResumes runs its own model in a new folder. The helpers split CSV rows
 * and format expected numbers with a dot.
 */
package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import inferno.io.InfernoIO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the example model, occ3 with a 2 s delay, JSON density regions and every occupant's own
 * file, as Engine's loop does (SimLoop, with the Engine's own writers), and reads every output
 * back.
 */
public class OutputsTest {
  /**
   * A room region, then one off the mesh: its speed column must read 0, not repeat the room's (the
   * writer once kept one region's measurement for the next).
   */
  private static final String JSON = "[json]\n{\"type\":\"speed\",\"density-regions\":["
      + "{\"name\":\"west\",\"min\":\"(0.5,0.5,-1)\",\"max\":\"(4.5,3.5,1)\"},"
      + "{\"name\":\"void\",\"min\":\"(20,0,-1)\",\"max\":\"(25,4,1)\"}]}\n";

  /**
   * A class-level folder is used because every test reads the files of the one run, so they must
   * outlive single tests.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static SimLoop s_run;
  private static String s_base;

  @BeforeClass
  public static void runModel() throws Exception {
    File dir = tmp.newFolder();
    s_base = new File(dir, "m").getPath();
    // Adds delay=2 to occ3's occupant line by matching its start position and radius.
    String text = SimLoop.example().replace("2.5 3.0 0.0 radius=0.2286", "2.5 3.0 0.0 radius=0.2286 delay=2");
    // The steps run under a locale with a decimal comma; the comma-separated files must still use
    // dots. The summary, in the user's locale, is written after.
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    // The finally restores the default locale even if a step throws, so later tests do not inherit
    // the decimal comma.
    try {
      s_run = new SimLoop(text + JSON, dir, true);
      while (!s_run.kb.getAgents().isEmpty() && s_run.t < s_run.p.max_time) s_run.step();
    } finally {
      Locale.setDefault(locale);
    }
    s_run.run(s_run.p.max_time);
  }

  static List<String> lines(String path) throws IOException {
    return Files.readAllLines(new File(path).toPath());
  }

  /**
   * Splits on commas with any surrounding spaces, so "0.000 , 0" gives ["0.000", "0"]; header
   * checks rejoin the cells with ", ".
   */
  static String[] cells(String line) {
    return line.trim().split("\\s*,\\s*");
  }

  static String last(List<String> l) {
    return l.get(l.size() - 1);
  }

  /**
   * Formats with a dot, as the CSVs do, whatever the default locale.
   */
  static String fmt(String f, double v) {
    return String.format(Locale.ENGLISH, f, v);
  }

  @Test
  public void occupantFiles() throws Exception {
    // The file name carries the zero-padded id and the name. The first row puts occ0, active, at
    // (1,1) in Room00 with zero speed and distance; z is compared numerically within 1e-3.
    List<String> l = lines(s_base + "_occ_00000_occ0.csv");
    assertEquals("t(s), id, name, active, x(m), y(m), z(m), v(m/s), distance(m), location",
        String.join(", ", cells(l.get(0))));
    String[] first = cells(l.get(1));
    assertEquals("0.000, 0, \"occ0\", 1, 1.000, 1.000", String.join(", ", Arrays.copyOf(first, 6)));
    assertEquals(0, Double.parseDouble(first[6]), 1e-3);
    assertEquals("0.000, 0.000, \"Room00\"", String.join(", ", Arrays.copyOfRange(first, 7, 10)));
    // The last row is at the final time, with occ0 inactive after walking over 5 m.
    String[] end = cells(last(l));
    assertEquals(fmt("%.3f", s_run.t), end[0]);
    assertEquals("0", end[3]);
    assertTrue(Double.parseDouble(end[8]) > 5);

    OccStats stats = s_run.kb.getOccStats();
    List<String> c = lines(s_base + "_occupants_cumulative.csv");
    assertEquals("id, name, exit time(s), active time(s), jam time total(s), jam time max continuous(s)",
        String.join(", ", cells(c.get(0))));
    // A header plus one row per occupant, in agent order, with ids padded to six digits.
    assertEquals(5, c.size());
    for (int i = 1; i < c.size(); i++) {
      String[] r = cells(c.get(i));
      OccAgent a = s_run.kb.getOccs().get(i - 1);
      assertEquals(String.format("%06d", a.getId()), r[0]);
      double exit = Double.parseDouble(r[2]);
      // The exit time is printed with three decimals, and it is positive and no later than the
      // end.
      assertEquals(fmt("%.3f", stats.getExitTime(a)), r[2]);
      assertTrue(0 < exit && exit <= s_run.t);
      // Active from t = 0, occ3 from the end of its 2 s delay, until the exit, one step at a time.
      assertEquals(exit - (i == 4 ? 2 : 0), Double.parseDouble(r[3]), s_run.dt + 1e-6);
      // Total jam time is never below the longest continuous spell.
      assertTrue(Double.parseDouble(r[4]) >= Double.parseDouble(r[5]));
    }
    assertEquals("000003", cells(last(c))[0]);
  }

  @Test
  public void usageFiles() throws Exception {
    List<String> r = lines(s_base + "_rooms.csv");
    // At 0 s all four occupants are in Room00. By the end both rooms are empty and each door
    // column reads 4, one per occupant.
    assertEquals("\"Time (s)\", \"Room00\", \"Room02\"", r.get(0));
    assertEquals("0.00, 4, 0", r.get(1));
    assertEquals(fmt("%.2f", s_run.t) + ", 0, 0", last(r));
    List<String> d = lines(s_base + "_doors.csv");
    assertEquals("\"Time (s)\", \"Door01\", \"Exit03\"", d.get(0));
    assertEquals("0.00, 0, 0", d.get(1));
    assertEquals(fmt("%.2f", s_run.t) + ", 4, 4", last(d));
  }

  @Test
  public void densityFiles() throws Exception {
    List<String> l = lines(s_base + "_density-dw.csv");
    assertEquals("\"Time (s)\", \"west p (pers/m2)\", \"west v (m/s)\", \"void p (pers/m2)\", \"void v (m/s)\", ",
        l.get(0));
    // Four cells over the room's 5 x 4 bounds, split at x = 1.75 and y = 2, seen through the region.
    double d0 = 2 * (1.25 * 1.5 / 3.5 + 2.75 * 1.5 / 6.5) / 12;
    // The off-mesh void region reads 0.00 for density and speed in the first row, and for speed in
    // every row.
    assertEquals("0.00, " + fmt("%.2f", d0) + ", 0.00, 0.00, 0.00", String.join(", ", cells(l.get(1))));
    boolean moving = false;
    for (String row : l.subList(1, l.size())) {
      String[] c = cells(row);
      moving |= Double.parseDouble(c[2]) > 0;
      assertEquals(row, "0.00", c[4]);
    }
    // West speed must be positive in some row, so that column is really measured.
    assertTrue(moving);
    String[] end = cells(last(l));
    assertEquals(fmt("%.2f", s_run.t), end[0]);
    assertEquals("0.00", end[1]);

    List<String> dat = lines(s_base + "_fd-dw.dat");
    // The .dat file opens with the same d0 at origin 0 and time 0, and ends with zeros at origin 1
    // at the final time; runs of spaces are collapsed before comparing.
    assertEquals("#'p(pers/m2)' 'v(m/s)' 'origin' 'time (s)'", dat.get(0));
    assertEquals(fmt("%.2f", d0) + " 0.00 0 0.00", dat.get(1).trim().replaceAll("\\s+", " "));
    assertEquals("0.00 0.00 1 " + fmt("%.2f", s_run.t), last(dat).trim().replaceAll("\\s+", " "));
  }

  /** The frame index of a history file: the (position, time) records of its first block. */
  static List<double[]> frameIndex(ByteBuffer b, int blockStart) {
    // An index block starts with the long -1. Each record is a byte n (zero ends the list), then
    // an n-byte little-endian position, then a float time; for n = 2 and bytes 0x10, 0x01 the
    // position is 0x0110 = 272.
    assertEquals(-1L, b.getLong(blockStart));
    List<double[]> ix = new ArrayList<>();
    b.position(blockStart + 8);
    for (int n; (n = b.get()) != 0; ) {
      long pos = 0;
      for (int i = 0; i < n; i++) pos |= (b.get() & 0xFFL) << (8 * i);
      ix.add(new double[] { pos, b.getFloat() });
    }
    return ix;
  }

  /** The header of the example's occupant history, then its frame index; b is left on the file. */
  static List<double[]> occHistory(String path, ByteBuffer[] b) throws IOException {
    // The header holds ints 1 and 0, a nonzero long and the occupant count 4, then for each
    // occupant its id, its UTF name and 11 bytes that are skipped.
    byte[] bytes = Files.readAllBytes(new File(path).toPath());
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    assertEquals(1, in.readInt());
    assertEquals(0, in.readInt());
    assertNotEquals(0, in.readLong());
    assertEquals(4, in.readInt());
    for (int i = 0; i < 4; i++) {
      assertEquals(i, in.readInt());
      assertEquals("occ" + i, in.readUTF());
      in.skipBytes(4 + 4 + 3);
    }
    assertEquals(30720, in.readInt());
    // The bytes consumed so far, found as length minus what is still available, give the index
    // block's offset; the first index entry points 30720 bytes past it, the value just read, at
    // time 0.
    int block = bytes.length - in.available();
    // The wrapped buffer is passed back through the array so callers can seek to frames.
    b[0] = ByteBuffer.wrap(bytes);
    List<double[]> ix = frameIndex(b[0], block);
    assertEquals(block + 30720, (long) ix.get(0)[0]);
    assertEquals(0, ix.get(0)[1], 0);
    return ix;
  }

  @Test
  public void binaryHistories() throws Exception {
    ByteBuffer[] bb = new ByteBuffer[1];
    List<double[]> ix = occHistory(s_run.p.out_occ_time_history, bb);
    ByteBuffer b = bb[0];
    // There is one index entry per vis frame, and the last is stamped with the final time as a
    // float; the first frame starts with 4, 0, 1.0, 1.0.
    assertEquals(s_run.visFrames, ix.size());
    assertEquals((float) s_run.t, ix.get(ix.size() - 1)[1], 0);
    b.position((int) ix.get(0)[0]);
    assertEquals(4, b.getInt());
    assertEquals(0, b.getInt());
    assertEquals(1.0f, b.getFloat(), 0);
    assertEquals(1.0f, b.getFloat(), 0);

    // The geometry history skips a 16-byte header and lists the four node names, each followed by
    // one byte. Then come ten 12-byte and ten 16-byte records, the same 30720 field and a frame
    // index with one entry per vis frame; the last frame starts with 2, 1, 0.
    byte[] bytes = Files.readAllBytes(new File(s_run.p.out_geom_time_history).toPath());
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    in.skipBytes(16);
    assertEquals(4, in.readInt());
    for (String n : new String[] { "Room00", "Door01", "Room02", "Exit03" }) {
      assertEquals(n, in.readUTF());
      in.readByte();
    }
    assertEquals(10, in.readInt());
    in.skipBytes(10 * 12);
    assertEquals(10, in.readInt());
    in.skipBytes(10 * 16);
    assertEquals(30720, in.readInt());
    b = ByteBuffer.wrap(bytes);
    ix = frameIndex(b, bytes.length - in.available());
    assertEquals(s_run.visFrames, ix.size());
    b.position((int) ix.get(ix.size() - 1)[0]);
    assertEquals(2, b.getInt());
    assertEquals(1, b.getInt());
    assertEquals(0, b.get());
  }

  @Test
  public void summary() throws Exception {
    // Exit statistics are ordered min ≤ avg ≤ max. The summary shows min and max to one decimal
    // and an Exit03 row counting 4.
    OccStats.QuantityStats st = s_run.kb.getOccStats().getExitTimeStats(s_run.kb);
    assertTrue(0 < st.min && st.min <= st.avg && st.avg <= st.max && st.stddev >= 0);
    String s = String.join("\n", lines(s_run.p.out_summary));
    assertTrue(s.contains("Total Occupants:    4\n"));
    assertTrue(s.contains("  Min:              " + fmt("%1.1f", st.min) + "\n"));
    assertTrue(s.contains("  Max:              " + fmt("%1.1f", st.max) + "\n"));
    assertTrue(s, s.matches("(?s).*\nExit03 +[0-9.]+ +[0-9.]+ +4 .*"));

    // Performance rows are keyed by their first word; SIMULATION is 100.0% and STARTUP took some
    // time.
    List<String> perf = lines(s_run.p.out_performance);
    assertTrue(perf.get(0).matches("LABEL +TIME \\(s\\) +% SIMULATION"));
    Map<String, String[]> rows = new HashMap<>();
    for (String r : perf.subList(1, perf.size())) rows.put(r.split(" +")[0], r.trim().split(" +"));
    assertEquals("100.0%", rows.get("SIMULATION")[2]);
    assertTrue(Double.parseDouble(rows.get("STARTUP")[1]) > 0);
  }

  @Test
  public void snapshotResumes() throws Exception {
    File dir = tmp.newFolder();
    // A separate run in its own folder steps to 2 s, writes the snapshot and records positions.
    // The first run then finishes, writing its outputs past 2 s.
    SimLoop r = new SimLoop(SimLoop.example() + JSON, dir, true);
    while (r.t < 2.0) r.step();
    String path = new File(dir, "m.snapshot").getPath();
    assertTrue(new InfernoIO().writeSnapshot(path, r.engine));
    double t = r.t;
    Map<Integer, Point3d> pos = new HashMap<>();
    for (OccAgent a : r.kb.getAgents()) pos.put(a.getId(), new Point3d(a.getPos()));
    r.run(r.p.max_time);

    Engine e;
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
      // Reading the Engine back restores the snapshot time in both engine and KB, all four agents,
      // and their positions.
      e = (Engine) in.readObject();
    }
    assertEquals(t, e.t(), 0);
    assertEquals(t, e.getKB().getCurrentSimTime(), 0);
    assertEquals(4, e.getKB().getAgents().size());
    for (OccAgent a : e.getKB().getAgents()) assertEquals(pos.get(a.getId()), a.getPos());

    // The resumed engine runs to the end, until no agent is active.
    SimLoop r2 = new SimLoop(e, false);
    r2.run(r2.p.max_time);
    assertTrue(e.getKB().getActiveAgents().isEmpty());
    // The files go on from the snapshot: one header, then strictly later rows to the end.
    List<String> rows = lines(new File(dir, "m_rooms.csv").getPath());
    // Exactly one line starts with a quote, so resuming wrote no second header.
    assertEquals(1, rows.stream().filter(x -> x.startsWith("\"")).count());
    double prev = -1;
    // If the resumed run had appended after the rows the first run wrote past 2 s, time would fall
    // back and this strictly-increasing check would fail.
    for (String x : rows.subList(1, rows.size() - 1)) {
      double tx = Double.parseDouble(cells(x)[0]);
      assertTrue(x, tx > prev);
      prev = tx;
    }
    assertEquals(fmt("%.2f", r2.t) + ", 0, 0", last(rows));
    // The occupant history's frame times likewise increase and end at the resumed run's final
    // time.
    List<double[]> ix = occHistory(new File(dir, "m_occupants.bin").getPath(), new ByteBuffer[1]);
    for (int i = 1; i < ix.size(); i++) assertTrue(ix.get(i)[1] > ix.get(i - 1)[1]);
    assertEquals((float) r2.t, ix.get(ix.size() - 1)[1], 0);
  }
}
