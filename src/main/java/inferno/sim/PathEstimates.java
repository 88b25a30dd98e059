package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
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
 * Nothing runs in the background: the graph is built by {@link #init()}, the door queues are
 * refreshed on the engine thread, and each agent plans on its own thread from these read-only
 * data.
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
      // Door precedence: the edge's own door, then the node entered, then the node left.
      if (edge.data != null && edge.data.node != null) door = edge.data.node;
      else if (to != null && to.isDoor()) door = to;
      else door = from.isDoor() ? from : null;
      mid = new Point3d();
      // Midpoint of the two end points of the edge's base.
      mid.interpolate(edge.base.n1.p, edge.base.n2.p, 0.5);
    }

    /** True if the crossing may be used now: its door is open, obeyed one way, and the far side is not blocked. */
    public boolean isOpen(boolean obeyOneway) {
      // A blocked far side closes even a crossing with no door.
      if (outer != null && outer.blocked) return false;
      if (door == null) return true;
      if (door.isClosed()) return false;
      DoorDir dir = door.getDoorDir();
      // A door with no direction, or a run that ignores one-way doors, allows both ways.
      if (dir == null || !obeyOneway) return true;
      // Forward means leaving the door's left side or entering its right side. POSITIVE allows
      // only forward; any other direction allows only backward.
      boolean forward = from == door.getLeft() || (to != null && to == door.getRight());
      return forward == (dir == DoorDir.POSITIVE);
    }
  }

  private final KB d_kb;
  private final List<Crossing> d_crossings = new ArrayList<>();
  private final Map<ANode, List<Crossing>> d_out = new HashMap<>();
  private final Map<ANode, List<Crossing>> d_in = new HashMap<>();
  private final Set<Vert> d_wallVerts = new HashSet<>();
  /** Per door, the sorted distances of the agents heading for it. */
  private Map<ANode, double[]> d_queues = Collections.emptyMap();

  public PathEstimates(KB kb) {
    d_kb = kb;
  }

  /**
   * Sets up the estimates: builds the crossing graph of the current mesh and clears the door
   * queues.
   */
  public void init() {
    // Everything is reset, so a second init rebuilds rather than appends.
    d_crossings.clear();
    d_out.clear();
    d_in.clear();
    d_wallVerts.clear();
    d_queues = Collections.emptyMap();
    for (WingedEdge e : d_kb.getMesh().getEdges()) {
      // Boundary edges are walls: their ends are recorded, and they get no crossing.
      if (e.isBoundary()) {
        d_wallVerts.add(e.v1());
        d_wallVerts.add(e.v2());
        continue;
      }
      // Both sides are tried, so an edge gives at most one crossing per direction.
      for (Tri t : new Tri[] { e.t1, e.t2 }) {
        if (t == null) continue;
        Tri o = t == e.t1 ? e.t2 : e.t1;
        // An exit gets a crossing from a side unless the other triangle is in the same node. Any
        // other edge needs a far triangle in a different node. An edge between nodes A and B gives
        // A→B and B→A; an exit with one triangle gives one crossing whose outer is null.
        if (e.isExit() ? o != null && o.node == t.node : o == null || o.node == t.node) continue;
        // The index is the list size before adding, so index equals the position in d_crossings.
        Crossing c = new Crossing(d_crossings.size(), e, t, e.isExit() ? null : o);
        d_crossings.add(c);
        d_out.computeIfAbsent(c.from, k -> new ArrayList<>()).add(c);
        // Exits enter no node, so they are left out of d_in.
        if (c.to != null) d_in.computeIfAbsent(c.to, k -> new ArrayList<>()).add(c);
      }
    }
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
      // Agents with no path follower or no next door are not queued.
      if (pf == null || pf.getNextDoor() == null) continue;
      lists.computeIfAbsent(pf.getNextDoor(), k -> new ArrayList<>()).add(a.getPos().distance(pf.getNextDoorPoint()));
    }
    Map<ANode, double[]> queues = new HashMap<>();
    for (Map.Entry<ANode, List<Double>> e : lists.entrySet()) {
      double[] d = e.getValue().stream().mapToDouble(Double::doubleValue).toArray();
      Arrays.sort(d);
      queues.put(e.getKey(), d);
    }
    // The arrays are sorted before they are stored, as the binary search in getQueueAhead needs.
    d_queues = queues;
  }

  /**
   * The number of agents heading for door that were nearer to it than dist at the last
   * {@link #updateDoorQueues()}.
   */
  public int getQueueAhead(ANode door, double dist) {
    double[] d = d_queues.get(door);
    if (d == null) return 0;
    // Searching just below dist counts only agents strictly nearer, so an agent at exactly dist
    // (such as the asker) is not counted. With [2, 5, 5, 8] and dist 5, the result is 1.
    int i = Arrays.binarySearch(d, dist - 1e-9);
    // A negative result is -(insertion point) - 1, and the insertion point is the count.
    return i >= 0 ? i : -i - 1;
  }

  /** Every crossing of the mesh. */
  public List<Crossing> getCrossings() {
    // The list itself, not a copy. init clears and refills it.
    return d_crossings;
  }

  /** The crossings out of node. */
  public List<Crossing> getCrossingsFrom(ANode node) {
    // Empty for a node with no crossings out.
    return d_out.getOrDefault(node, Collections.emptyList());
  }

  /** The crossings into node. */
  public List<Crossing> getCrossingsInto(ANode node) {
    return d_in.getOrDefault(node, Collections.emptyList());
  }

  /** True if v is an end of a wall edge. */
  public boolean isWallVert(Vert v) {
    return d_wallVerts.contains(v);
  }
}
