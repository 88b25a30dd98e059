/*
 * Writes one CSV table and one tab-separated data file per writer, with rows of per-region crowd
 * density and an area-weighted speed or comfort distance. Regions are registered with addRegion,
 * open() creates the print streams, and writeHeader() writes the column labels and records each
 * label's padded width. Each writeFrame() then reads those widths to align one CSV row, and writes
 * one data-file line per region. The calls must come in that order, because writeFrame looks up
 * widths that only writeHeader stores.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.geom.VorDensityField;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.util.Pair;

/**
 * Writes crowd density and velocity (or comfort distance) output for each region at each
 * frame, as a CSV table and as a tab separated data file.
 */
public class DensityWriter implements Serializable, Closeable {
  static final long serialVersionUID = 1L;

  /**
   * Smallest column width in characters, so short quoted labels and their values are padded to at
   * least 6.
   */
  private static final int MIN_LEN_HEADER = 6;
  private static final WriterIntl.ColHeader TIME = WriterIntl.intl("Time (s)");
  private static final WriterIntl.ColHeader D_CLASSICAL = WriterIntl.intl("Ds (pers/m\u00c2\u00b2)");
  private static final WriterIntl.ColHeader D_VORONOI_PRIME = WriterIntl.intl("Dv' (pers/m\u00c2\u00b2)");
  private static final WriterIntl.ColHeader D_VORONOI = WriterIntl.intl("Dv (pers/m\u00c2\u00b2)");

  public final String name;
  private SerializedOutputStream d_stream;
  /**
   * Transient, so it is null until open() runs, including after deserialization.
   */
  private transient PrintStream d_out;

  private SerializedOutputStream d_streamFd;
  private transient PrintStream d_outFd;

  /**
   * LinkedHashMap keeps addRegion order, which fixes the column order in both the header and every
   * frame; re-adding a name replaces its bounds and type but keeps its original position.
   */
  private Map<String,Pair<AABox,KB.DensityRegionType>> d_regions;
  private Map<String,ANode> d_doors;
  private Map<ANode, Integer> d_doorLastUsage;
  /**
   * Keyed by the unquoted label, so writeFrame must rebuild exactly the same label string to find
   * a width.
   */
  private Map<String,Integer> d_regionHeaderWidth;
  private double d_tLast;

  public DensityWriter(String name, Param param) {
    this.name = name;
    // For base "run" and name "A" this gives "run_density-A.csv" and then "run_fd-A.dat"; neither
    // is opened here.
    String fn = String.format("%s_%s-%s.csv",
        param.out_snapshot_base, "density", name);
    d_stream = new SerializedOutputStream(fn);
    d_out =null;
    fn = String.format("%s_%s-%s.dat",
        param.out_snapshot_base, "fd", name);
    d_streamFd = new SerializedOutputStream(fn);
    d_outFd =null;
    d_regions = new LinkedHashMap<>();
    d_doors = new HashMap<>();
    d_doorLastUsage = new HashMap<>();
    d_regionHeaderWidth = new HashMap<>();
    d_tLast = 0;
  }

  /**
   * The door is optional, and when given its usage is sampled at each frame under the region's
   * name.
   */
  public void addRegion(KB.DensityRegionType type, String name, AABox poly, ANode door) {
    d_regions.put(name, new Pair<>(poly, type));

    // If door, record departures from door
    if (door != null) {
      d_doors.put(name, door);
      d_doorLastUsage.put(door, 0);
    }
  }

  public void open() throws FileNotFoundException {
    d_out = Output.openTxtStream(d_stream);
    d_outFd = Output.openTxtStream(d_streamFd);
  }

  @Override
  public void close() {
    Output.close(d_out);
    Output.close(d_outFd);
  }

  private void writeHeaderLabel(PrintStream out, String label, int minLen) {
    String quoted = '"' + label + '"';
    // The label is quoted before measuring, so "Room p (pers/m2)" becomes 18 characters and sets a
    // width of 18, while a label of 4 characters or less gets the minimum of 6.
    int len = Math.max(minLen, quoted.length());
    d_regionHeaderWidth.put(label, len);
    out.printf(Locale.ENGLISH, "%"+len+"s, ", quoted);
  }

  /**
   * The result is also a width key, so SPEED and any other type fall through to the velocity
   * label; for example, "Room" with SPEED gives "Room v (m/s)".
   */
  private static String getColumnHeader(String regionName, KB.DensityRegionType type) {
    String unit;
    String kind;

    switch(type) {
    case COMFORT_DIST:
      kind = "cdist";
      unit = "m";
      break;
    case SPEED:
    default:
      kind = "v";
      unit = "m/s";
      break;
    }

    return String.format("%s %s (%s)", regionName, kind, unit);
  }

  private static String getOutputHeader(KB.DensityRegionType type) {
    String unit;
    String kind;

    switch(type) {
    case COMFORT_DIST:
      kind = "cdist";
      unit = "m";
      break;
    case SPEED:
    default:
      kind = "v";
      unit = "m/s";
      break;
    }

    return String.format("%s(%s)", kind, unit);
  }

  public void writeHeader() {
    // Records the columns written
    writeHeaderLabel(d_out, TIME.fileStr, MIN_LEN_HEADER);

    for (Map.Entry<String,Pair<AABox,KB.DensityRegionType>> ent: d_regions.entrySet()) {
      String name = ent.getKey();
      KB.DensityRegionType type = ent.getValue().v2;
      writeHeaderLabel(d_out, name + " p (pers/m2)", MIN_LEN_HEADER);
      writeHeaderLabel(d_out, getColumnHeader(name, type), MIN_LEN_HEADER);
    }

    d_out.println();
    d_out.flush();

    // The data-file header names the measurement after the first region's type only, and falls
    // back to SPEED when there are no regions.
    KB.DensityRegionType type = d_regions.isEmpty() ? KB.DensityRegionType.SPEED :
      d_regions.values().iterator().next().v2;

    d_outFd.println("#'p(pers/m2)' '" + getOutputHeader(type) + "' 'origin' 'time (s)'");
    d_outFd.flush();
  }

  private double getClassicalDensity(KB kb, AABox bounds) {
    List<OccAgent> occs = new ArrayList<>();
    // The search can report agents near the box, so each position is checked again against the
    // bounds; for example, 6 agents in a 3 by 2 box give 1 pers/m2.
    kb.findOccs(bounds, new IResult<OccAgent>() {
      @Override
      public void mark(OccAgent t, Containment c) {
        Point3d pos = t.getPos();
        if (bounds.contains(pos)) {
          occs.add(t);
        }
      }
    });

    double area = bounds.getWidth() * bounds.getDepth();
    return occs.size() / area;
  }

  /**
   * Each agent's Voronoi cell counts as density 1/area and is weighted by the share of the region
   * the cell covers; measurements[0] is reset first, so both results are 0 when no triangle is
   * found or its density field is not Voronoi.
   */
  private double getVoronoiDensity(KB kb, AABox bounds, double[] measurements, ToDoubleFunction< OccAgent > occToMeasurement) {
    measurements[0] = 0;
    List<Tri> tris = kb.getMesh().findTris(bounds);
    if (tris.isEmpty()) {
      return 0;
    }
    ANode node = tris.get(0).node;
    if (!(node.getDensityField() instanceof VorDensityField)) {
      return 0;
    }
    VorDensityField areaDen = node.getDensityField();
    double regionArea = bounds.getWidth() * bounds.getDepth();
    double accumD = 0;
    Plane3d zPlane = new Plane3d(new Point3d[] {
        new Point3d(bounds.getMinX(), bounds.getMinY(), 0),
        new Point3d(bounds.getMinX(), bounds.getMaxY(), 0),
        new Point3d(bounds.getMaxX(), bounds.getMaxY(), 0)
    });
    Point3d[] boundPts = new Point3d[] {
        new Point3d(bounds.getMinX(), bounds.getMinY(), 0),
        new Point3d(bounds.getMinX(), bounds.getMaxY(), 0),
        new Point3d(bounds.getMaxX(), bounds.getMaxY(), 0),
        new Point3d(bounds.getMaxX(), bounds.getMinY(), 0),
    };
    // Widening the box by the square root of 2 skips agents far from the region before the costly
    // polygon intersection.
    double diag = Math.sqrt(2.);
    AABox extBounds = new AABox(new Point3d(bounds.getMinX()-diag, bounds.getMinY()-diag, bounds.getMinZ()),
        new Point3d(bounds.getMaxX()+diag, bounds.getMaxY()+diag, bounds.getMaxZ()));
    for (Map.Entry<OccAgent,Face> areaItem: areaDen.d_occAreas.entrySet()) {
      OccAgent occ = areaItem.getKey();
      Face f = areaItem.getValue();
      if (!extBounds.contains(occ.getPos()) || !bounds.intersects(f.getBounds())) {
        continue;
      }
      // Get intersection
      Model intModel = new Model();
      // The region rectangle is group 0 and the agent's cell is group 1, so faces belonging to
      // both groups are their overlap.
      intModel.addPolygonFace(0, zPlane, boundPts);
      intModel.addFace(f, new int[] {1});

      Collection<Face> fs = intModel.getFaces(p -> p.partOfGroup(0) && p.partOfGroup(1));
      // The cell area is capped at 100, so each agent's density is at least 0.01; for example, a 2
      // m² cell fully inside a 4 m² region adds 0.5 × 0.5 = 0.25 to density, and at speed 1.2 it
      // adds 0.6 to the measurement.
      double D1 = 1./ Math.min(100, f.getArea()) ;

      for (Face f2: fs) {
        double area = f2.getArea();
        double proportion = area / regionArea;
        accumD += proportion * D1;
        measurements[0] += proportion * occToMeasurement.applyAsDouble(occ);
      }
    }

    return accumD;
  }

  public void writeFrame(KB kb, double t) {
    d_out.printf(Locale.ENGLISH, "%10.2f, ", t);

    // A one-element array lets getVoronoiDensity hand back the weighted measurement alongside its
    // density result.
    double[] measurement = new double[] { 0 };
    int n = 0;
    for (Map.Entry<String,Pair<AABox,KB.DensityRegionType>> ent: d_regions.entrySet()) {
      String name = ent.getKey();
      AABox bounds = ent.getValue().v1;
      KB.DensityRegionType type = ent.getValue().v2;

      ToDoubleFunction<OccAgent>  occToMeasurement;
      switch(type) {
      case COMFORT_DIST:
        occToMeasurement = occ -> occ.getOcc().comfortDist;
        break;
      case SPEED:
      default:
        occToMeasurement = occ -> occ.getVel().length();
        break;
      }


      double voronoiD = getVoronoiDensity(kb, bounds, measurement, occToMeasurement);
      String key = name + " p (pers/m2)";
      // The unboxing fails if writeHeader has not recorded this label.
      int minLen = d_regionHeaderWidth.get(key);
      d_out.printf(Locale.ENGLISH, "%" + minLen +".2f, ", voronoiD);

      String key2 = getColumnHeader(name, type);
      minLen = d_regionHeaderWidth.get(key2);
      d_out.printf(Locale.ENGLISH, "%" + minLen +".2f, ", measurement[0]);

      ANode door = d_doors.get(name);
      if (door != null) { // if associated door
        // Stores the door's running total as of this frame.
        d_doorLastUsage.put(door, door.getTotalUsage());
      }

      // Write origin / time
      d_outFd.printf(Locale.ENGLISH, "%5.2f\t", voronoiD);
      d_outFd.printf(Locale.ENGLISH, "%5.2f\t", measurement[0]);
      // The region's index in addRegion order is written as the origin column.
      d_outFd.printf("%9s\t", "" + n);
      d_outFd.printf(Locale.ENGLISH, "%5.2f\t", t);

      d_outFd.println();
      d_outFd.flush();

      n++;
    }
    d_out.println();
    d_out.flush();
    d_tLast = t;
  }

}
