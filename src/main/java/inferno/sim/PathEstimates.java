package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.Vert;
import inferno.data2.WingedEdge;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

/**
 * Path and time estimates that the planners read: the graph of node crossings (door edges, other
 * edges between two nodes, and exits), the wall vertices, and the door queue estimates cache.
 * <p>
 * Nothing runs in the background: the graph is built once, the door queues are refreshed on the
 * engine thread, and each agent plans on its own thread from these read-only data.
 */
public class PathEstimates implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * One directed way out of a node across an edge: into another node, or out of the model
   * through an exit edge.
   */
  public static class Crossing implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Position in {@link PathEstimates#getCrossings()}. */
    public final int index;
    public final WingedEdge edge;
    /** The triangle on the side that is left, and the one entered (null for an exit). */
    public final Tri inner, outer;
    /** The node left, and the node entered (null for an exit). */
    public final ANode from, to;
    /** The door crossed, or null when neither the edge nor either node is a door. */
    public final ANode door;
    /** The middle of the edge. */
    public final Point3d mid;

    Crossing(int index, WingedEdge edge, Tri inner, Tri outer) {
      this.index = index;
      this.edge = edge;
      this.inner = inner;
      this.outer = outer;
      from = inner.node;
      to = outer == null ? null : outer.node;
      if (edge.data != null && edge.data.node != null) door = edge.data.node;
      else if (to != null && to.isDoor()) door = to;
      else door = from.isDoor() ? from : null;
      mid = new Point3d();
      mid.interpolate(edge.base.n1.p, edge.base.n2.p, 0.5);
    }

    /** True if the crossing may be used now: its door is open, obeyed one way, and the far side is not blocked. */
    public boolean isOpen(boolean obeyOneway) {
      if (outer != null && outer.blocked) return false;
      if (door == null) return true;
      if (door.isClosed()) return false;
      DoorDir dir = door.getDoorDir();
      if (dir == null || !obeyOneway) return true;
      boolean forward = from == door.getLeft() || (to != null && to == door.getRight());
      return forward == (dir == DoorDir.POSITIVE);
    }
  }

  private final KB d_kb;
  private volatile List<Crossing> d_crossings;
  private Map<ANode, List<Crossing>> d_out;
  private Map<ANode, List<Crossing>> d_in;
  private Set<Vert> d_wallVerts;
  /** Per door, the sorted distances of the agents heading for it. */
  private volatile Map<ANode, double[]> d_queues = Collections.emptyMap();

  public PathEstimates(KB kb) {
    d_kb = kb;
  }

  /**
   * Sets up the estimates: builds the crossing graph of the current mesh and clears the door
   * queues.
   */
  public synchronized void init() {
    d_crossings = null;
    buildNow();
    d_queues = Collections.emptyMap();
  }

  /**
   * Blocks until every worker is idle. There are no background workers (see the class comment),
   * so there is never anything to wait for.
   */
  public void pauseWorkers() {
  }

  /**
   * Lets the workers run again; there are none.
   */
  public void resumeWorkers() {
  }

  /**
   * Refreshes the door queue estimates cache: for each door, the distances of the agents whose
   * route crosses it next.
   */
  public void updateDoorQueues() {
    Map<ANode, List<Double>> lists = new HashMap<>();
    for (OccAgent a : d_kb.getActiveAgents()) {
      PathFollow pf = a.getPathFollow();
      if (pf == null || pf.getNextDoor() == null) continue;
      lists.computeIfAbsent(pf.getNextDoor(), k -> new ArrayList<>()).add(a.getPos().distance(pf.getNextDoorPoint()));
    }
    Map<ANode, double[]> queues = new HashMap<>();
    for (Map.Entry<ANode, List<Double>> e : lists.entrySet()) {
      double[] d = e.getValue().stream().mapToDouble(Double::doubleValue).toArray();
      Arrays.sort(d);
      queues.put(e.getKey(), d);
    }
    d_queues = queues;
  }

  /**
   * The number of agents heading for door that were nearer to it than dist at the last
   * {@link #updateDoorQueues()}.
   */
  public int getQueueAhead(ANode door, double dist) {
    double[] d = d_queues.get(door);
    if (d == null) return 0;
    int i = Arrays.binarySearch(d, dist - 1e-9);
    return i >= 0 ? i : -i - 1;
  }

  /** Every crossing of the mesh. */
  public List<Crossing> getCrossings() {
    build();
    return d_crossings;
  }

  /** The crossings out of node. */
  public List<Crossing> getCrossingsFrom(ANode node) {
    build();
    return d_out.getOrDefault(node, Collections.emptyList());
  }

  /** The crossings into node. */
  public List<Crossing> getCrossingsInto(ANode node) {
    build();
    return d_in.getOrDefault(node, Collections.emptyList());
  }

  /** True if v is an end of a wall edge. */
  public boolean isWallVert(Vert v) {
    build();
    return d_wallVerts.contains(v);
  }

  private void build() {
    if (d_crossings == null) buildNow();
  }

  private synchronized void buildNow() {
    if (d_crossings != null) return;
    List<Crossing> crossings = new ArrayList<>();
    Map<ANode, List<Crossing>> out = new HashMap<>();
    Map<ANode, List<Crossing>> in = new HashMap<>();
    Set<Vert> walls = new HashSet<>();
    Mesh mesh = d_kb.getMesh();
    for (WingedEdge e : mesh == null ? new WingedEdge[0] : mesh.getEdges()) {
      if (e.isBoundary()) {
        walls.add(e.v1());
        walls.add(e.v2());
        continue;
      }
      for (Tri t : new Tri[] { e.t1, e.t2 }) {
        if (t == null) continue;
        Tri o = t == e.t1 ? e.t2 : e.t1;
        if (e.isExit() ? o != null && o.node == t.node : o == null || o.node == t.node) continue;
        Crossing c = new Crossing(crossings.size(), e, t, e.isExit() ? null : o);
        crossings.add(c);
        out.computeIfAbsent(c.from, k -> new ArrayList<>()).add(c);
        if (c.to != null) in.computeIfAbsent(c.to, k -> new ArrayList<>()).add(c);
      }
    }
    d_out = out;
    d_in = in;
    d_wallVerts = walls;
    d_crossings = crossings;
  }
}
