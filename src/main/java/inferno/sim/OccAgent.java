package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IIdleGoal;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.value.IFunction1d;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * The simulated agent of one occupant: places itself on the mesh, steers, moves and steps
 * through its goals.
 */
public class OccAgent implements IAgent, Serializable {
  private static final long serialVersionUID = 1L;

  /** How far a stopped agent is kept inside a wall or a door it may not cross, in m. */
  private static final double EDGE_GAP = 1e-6;

  /** The occupants an agent steers around: those still walking the mesh. */
  private static final Predicate<OccAgent> ON_MESH = new OnMesh();

  private static class OnMesh implements Predicate<OccAgent>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean test(OccAgent a) {
      // Riders and exited agents are neither steered around nor checked for collisions.
      return !a.isDone() && !a.d_riding && a.d_exitDoor == null;
    }
  }

  private final Occupant d_occ;
  private AiCore d_aiCore;
  private final Vector3d d_vel = new Vector3d();
  private final Vector3d d_facing = new Vector3d(1, 0, 0);
  private TriPoint d_loc;
  private boolean d_done = false;

  /**
   * The steer of the last update. Others read it while this agent steers, so preMove puts its new
   * steer in d_nextSteer and update makes that the last one.
   */
  private Steer d_lastSteer = null;
  /**
   * preMove writes this, and update promotes it to d_lastSteer.
   */
  private Steer d_nextSteer = null;
  /** The move of this step, from preMove. */
  private final Vector3d d_move = new Vector3d();
  private ISteeringBehavior d_behavior = null;
  /** The seek curve steered along last: the behaviour's, or a stand-in at the agent while it waits. */
  private SeekCurve d_seekCurve = null;
  /**
   * True while the behaviour gives no seek curve. Others read it while this agent steers, so it is
   * written after the curve: an agent seen not waiting has its curve.
   */
  private volatile boolean d_waiting = true;

  private int d_goalIx = -1;
  private IGoal d_currentGoal = null;
  private IGoalInstance d_goalInstance = null;
  private ISeekGoal d_currentSeekGoal = null;
  private ISeekGoal d_previousSeekGoal = null;

  /** The exit door crossed, or null. */
  private ANode d_exitDoor = null;
  private double d_exitTime = Double.NaN;
  /** True while an elevator car carries the agent. */
  private boolean d_riding = false;

  public OccAgent(Occupant occ) {
    d_occ = occ;
    d_aiCore = new AiCore();
  }

  //--------------------------------------------------------------------------------------------
  // IAgent

  @Override
  public boolean isDone() {
    return d_done;
  }

  /**
   * Places the agent on the floor of the triangle under its position and begins its first goal.
   * False when the position is off the mesh.
   */
  @Override
  public boolean init(KB kb, Param p) {
    // The position is checked against the mesh again. An occupant off the mesh makes the caller
    // remove the agent.
    Tri t = kb.getMesh().getTri(d_occ.loc);
    if (t == null) return false;
    place(t, d_occ.loc.x, d_occ.loc.y);
    // The agent counts as entering its start node at the current time.
    t.node.occEntered(kb.getCurrentSimTime());
    d_aiCore.next(kb, this);
    return true;
  }

  /**
   * Asks the behaviour for this step's Steer and works out the move: the steer's velocity over
   * dt in its direction, with the speed in plan (a steer on a slope runs along the floor) changed
   * within the start and stop accelerations; a zero steer, the steering's request to stop at once
   * (InvSteerUtil.getMaxVelToStop), stops it. It does not walk into other occupants
   * (handle_collisions).
   * An agent with no seek curve waits on a zero-length stand-in; a lost agent (no route) stands
   * still.
   */
  @Override
  public void preMove(KB kb, Param p, double dt) {
    // Reset first, so an agent that returns early does not move in update.
    d_move.set(0, 0, 0);
    // There is no behaviour before the first goal or after finish. Riders and exited agents are
    // not steered. A null next steer makes the last steer null in update.
    if (d_behavior == null || !ON_MESH.test(this)) {
      d_nextSteer = null;
      return;
    }
    Steer steer;
    try {
      SeekCurve sc = d_behavior.generateSeekCurve(kb, this);
      boolean waiting = sc == null;
      if (waiting) {
        sc = Util.generateSeekCurve(kb, this, new LineSeg3D(getPos(), getPos()), EdgeFilters.acceptAll());
      }
      // The curve is written before d_waiting. The volatile write then makes the curve visible to
      // any thread that reads d_waiting as false.
      d_seekCurve = sc;
      d_waiting = waiting;
      steer = d_behavior.steer(kb, this, sc, ON_MESH);
    } catch (LostException e) {
      d_waiting = true;
      // A lost agent stands still: zero velocity, the same facing and priority, no squeeze,
      // collisions with everyone, and one empty hitOccs slot for avoidOverlap.
      steer = new Steer(null, new Vector3d(), getDirFacing(), getPriority(kb), 1.0, Filters.acceptAll(),
          new OccAgent[] { null });
    }
    d_nextSteer = steer;
    // Speeds are measured in plan. Example: v0 = 1.0, v1 = 1.5, start accel 2, dt = 0.1 gives v =
    // min(1.5, 1.2) = 1.2.
    double v0 = Math.hypot(d_vel.x, d_vel.y);
    double v1 = Math.hypot(steer.vel.x, steer.vel.y);
    double v = v1 >= v0 ? Math.min(v1, v0 + getMaxStartAccel(kb) * dt) : Math.max(v1, v0 - getMaxStopAccel(kb) * dt);
    d_move.set(steer.vel);
    // The move is horizontal. The height comes from the floor in walk and place.
    d_move.z = 0;
    // A zero steer (v1 = 0) stops at once, whatever v0 is. The check also keeps a zero-length
    // vector from being divided.
    d_move.scale(v1 > 0 ? v * dt / d_move.length() : 0);
    if (p.handle_collisions) avoidOverlap(kb, steer);
  }

  /**
   * Walks the move of preMove across the mesh: walls and closed doors stop the agent (it slides
   * along them), a queued door lets it through only at its flow rate, and an exit edge of its exit
   * goal takes it out. A rider of an elevator car stays where the car has it.
   */
  @Override
  public void update(KB kb, Param p, double dt) {
    // Promoted here, not in preMove, so steers read by others during preMove stay those of the
    // previous step.
    d_lastSteer = d_nextSteer;
    if (d_riding) {
      // A rider's step is recorded but never counted as slow.
      kb.getOccStats().recordStep(this, dt, false);
      return;
    }
    Point3d from = getPos();
    double t = kb.getCurrentSimTime() + dt;
    walk(kb, d_move.x, d_move.y, t);
    d_vel.sub(getPos(), from);
    // dt must be > 0. The velocity is the real displacement, after slides and door stops, not the
    // steer.
    d_vel.scale(1.0 / dt);
    // Pushed after the velocity is set, so the push does not add to the velocity. It does add to
    // the distance measured below.
    pushOffWalls(kb, t);
    double dist = getPos().distance(from);
    d_occ.totalDistanceMeters += dist;
    // Only a steer with a non-zero horizontal facing turns the agent. Otherwise the old facing
    // stays.
    if (d_lastSteer != null && d_lastSteer.facing.x * d_lastSteer.facing.x + d_lastSteer.facing.y * d_lastSteer.facing.y > 0) {
      d_facing.set(d_lastSteer.facing.x, d_lastSteer.facing.y, 0);
      d_facing.normalize();
    }
    // Slow means a speed at or below slowFactor times the free speed. Example: 1.2 m/s and 0.5
    // give slow at 0.6 m/s or less.
    boolean slow = !(d_aiCore instanceof IIdleGoal) && dist / dt <= d_occ.slowFactor * getMaxVel(kb, d_occ);
    kb.getOccStats().recordStep(this, dt, slow);
  }

  /**
   * Takes out of the move the part that would bring the agent into another occupant its steer
   * collides with, and reports the first such occupant in the steer's empty hitOccs slot for the
   * CycleBreaker. It runs in preMove, while nobody moves.
   */
  private void avoidOverlap(KB kb, Steer steer) {
    // The agent's own radius is squeezed by this steer's factor.
    double r = d_occ.radius * steer.squeezeFactor;
    Point3d pos = getPos();
    // The reach covers any agent this move could touch: own radius plus move length plus the
    // largest radius. The band is one height above and below.
    for (OccAgent o : kb.getOccFinder().occsNear(pos, r + d_move.length() + kb.getMaxAgentRadius(),
        pos.z - d_occ.height, pos.z + d_occ.height, a -> a != this && ON_MESH.test(a) && steer.collisionFilter.test(a),
        new Plane3d[0])) {
      Point3d op = o.getPos();
      double rr = r + o.getCollisionRadius();
      double nx = op.x - pos.x;
      double ny = op.y - pos.y;
      // The offset to the other agent from where this move ends.
      double ex = op.x - pos.x - d_move.x;
      double ey = op.y - pos.y - d_move.y;
      double len = Math.sqrt(nx * nx + ny * ny);
      // Skip if the end point is clear, or if the centres coincide and give no direction.
      if (ex * ex + ey * ey >= rr * rr || len == 0) continue;
      // The part of the move toward the other agent is removed, and the sideways part stays.
      // Example: move (0.1, 0) with the other agent at (0.3, 0) gives toward = 0.1 and a move of
      // (0, 0).
      double toward = (d_move.x * nx + d_move.y * ny) / len;
      if (toward > 0) {
        d_move.x -= nx / len * toward;
        d_move.y -= ny / len * toward;
        // Only the first blocker is reported, and only into an existing empty slot.
        if (steer.hitOccs.length > 0 && steer.hitOccs[0] == null) steer.hitOccs[0] = o;
      }
    }
  }

  /**
   * Moves the agent out of the walls (closed doors, and exits it may not take, as in walk) its
   * collision disc overlaps, each time away from the deepest one, a few times at most. This does
   * not add to its velocity.
   */
  private void pushOffWalls(KB kb, double t) {
    // 1e-4 less than the radius, so a disc just touching a wall does not count as overlapping.
    double r = getCollisionRadius(kb.getMesh()) - 1e-4;
    // At most three pushes. Stops once a push has taken the agent out by an exit.
    for (int i = 0; i < 3 && d_exitDoor == null; i++) {
      Point3d p = getPos();
      double depth = 0;
      double px = 0;
      double py = 0;
      for (Mesh.BoundaryDist b : kb.getMesh().getCloseBoundaries(d_loc.tri, p, d_occ.curNode, r,
          PathFilters.filterEdges(e -> EdgeFilters.rejectAllClosedDoors().test(e)
              && (!e.isExit() || e.data != null && mayExit(e.data.node))))) {
        Point3d a = b.edge.v1().p;
        Point3d c = b.edge.v2().p;
        Point3d q = Util3D.linesegPoint(a, c, Inter2D.nearestTOnLineSeg(p.x, p.y, a.x, a.y, c.x, c.y));
        double dx = p.x - q.x;
        double dy = p.y - q.y;
        double d = Math.sqrt(dx * dx + dy * dy);
        // d > 0 is needed for a push direction. Only the deepest overlap is kept in each pass.
        if (d > 0 && r - d > depth) {
          depth = r - d;
          px = dx / d * depth;
          py = dy / d * depth;
        }
      }
      if (depth == 0) return;
      // The push goes through walk, so it cannot cross a wall or a door the agent may not pass.
      walk(kb, px, py, t);
    }
  }

  /**
   * Walks (dx, dy) in plan across the mesh from the current place, edge by edge, and puts the
   * agent on the floor where it ends. t is the time reported for door crossings.
   */
  private void walk(KB kb, double dx, double dy, double t) {
    Tri tri = d_loc.tri;
    double px = d_loc.p.x;
    double py = d_loc.p.y;
    // At most 32 crossings or slides per call. Any move left after that is dropped.
    for (int n = 0; n < 32 && (dx != 0 || dy != 0); n++) {
      int hit = -1;
      double sHit = 1.0;
      for (int i = 0; i < 3; i++) {
        Point3d a = tri.v[i].p;
        Point3d b = tri.v[(i + 1) % 3].p;
        double ex = b.x - a.x;
        double ey = b.y - a.y;
        double len = Math.sqrt(ex * ex + ey * ey);
        // Signed distances of the start (s0) and the end (s1) from the edge line, positive inside,
        // on the left of the edge.
        double s0 = (ex * (py - a.y) - ey * (px - a.x)) / len;
        double s1 = (ex * (py + dy - a.y) - ey * (px + dx - a.x)) / len;
        // Skip edges the end does not leave through, or that the move does not head out of.
        if (s1 >= -1e-9 || s0 <= s1) continue;
        // The fraction of the move at which the edge is met, clamped to 0 when the start is
        // already just outside. Example: s0 = 0.2, s1 = -0.3 gives s = 0.4.
        double s = Math.max(0.0, s0 / (s0 - s1));
        // The earliest edge met is the one crossed.
        if (s < sHit) {
          sHit = s;
          hit = i;
        }
      }
      // The move ends inside tri.
      if (hit < 0) {
        px += dx;
        py += dy;
        break;
      }
      double qx = px + dx * sHit;
      double qy = py + dy * sHit;
      double rx = dx * (1 - sHit);
      double ry = dy * (1 - sHit);
      WingedEdge e = tri.eu[hit].wedge;
      Tri next = e.t1 == tri ? e.t2 : e.t1;
      ANode door = e.data == null ? null : e.data.node;
      Point3d a = tri.v[hit].p;
      Point3d b = tri.v[(hit + 1) % 3].p;
      double ex = b.x - a.x;
      double ey = b.y - a.y;
      double len = Math.sqrt(ex * ex + ey * ey);
      // Pulled back inside, across the edge's inward (left) normal.
      px = qx - ey / len * EDGE_GAP;
      py = qy + ex / len * EDGE_GAP;
      dx = rx;
      dy = ry;
      // An edge with no door is treated as open.
      boolean open = door == null || !door.isClosed();
      // An exit edge passes only through an open door of the running exit goal. An inner edge
      // needs a neighbour that is not blocked.
      if (e.isExit() ? door != null && open && mayExit(door) : open && next != null && !next.blocked && !e.isBoundary()) {
        // Tested only when the edge does not lead into the door's own node. The one-way check runs
        // before tryPass, so a refused agent takes no place in the queue.
        if (door != null && (next == null || next.node != door) && !mayPass(tri, door)) {
          // held by the door's queue, or a one-way door: wait at the door
          dx = 0;
          dy = 0;
          continue;
        }
        // A crossing takes the exact edge point, not the point pulled back inside.
        px = qx;
        py = qy;
        if (e.isExit()) {
          crossExit(kb, tri, door, t);
          // Going out ends the walk, and the rest of the move is dropped.
          break;
        }
        crossEdge(kb, tri, next, door, t);
        tri = next;
        continue;
      }
      // a wall: slide along it
      double along = (rx * ex + ry * ey) / (len * len);
      dx = ex * along;
      dy = ey * along;
    }
    // An exited agent keeps its place at the crossing but has no node.
    if (d_exitDoor == null) {
      place(tri, px, py);
    } else {
      setLoc(tri, new Point3d(px, py, Mesh.zAt(tri, px, py)));
      d_occ.curNode = null;
    }
  }

  /** True when the exit door is one of the running exit goal's. */
  private boolean mayExit(ANode door) {
    if (!(d_currentGoal instanceof ExitGoal)) return false;
    Collection<ANode> exits = ((ExitGoal) d_currentGoal).getExits();
    // A null exit list means any exit door is allowed.
    return exits == null || exits.contains(door);
  }

  /**
   * True when the agent, leaving tri, may go through the door now: not against a one-way door
   * it obeys, and let through by the door's queue.
   */
  private boolean mayPass(Tri tri, ANode door) {
    DoorDir dir = door.getDoorDir();
    if (dir != null && d_occ.obeyOnewayDoors
        && tri.node == (dir == DoorDir.POSITIVE ? door.getRight() : door.getLeft())) {
      return false;
    }
    return door.doorQueue == null || door.doorQueue.tryPass();
  }

  private void crossEdge(KB kb, Tri from, Tri to, ANode door, double t) {
    // Node counts change only when the triangle's node changes.
    if (from.node != to.node) {
      from.node.occExited(t);
      to.node.occEntered(t);
    }
    // A door that is neither node is passed in one go: entered and exited at the same time.
    if (door != null && door != to.node && door != from.node) {
      door.occEntered(t);
      door.occExited(t);
    }
    // Reported unless the agent is stepping into the door node itself, so it is reported when the
    // agent leaves that node.
    if (door != null && door != to.node) {
      doorCrossed(kb, door, t);
    }
  }

  private void crossExit(KB kb, Tri from, ANode door, double t) {
    from.node.occExited(t);
    door.occEntered(t);
    door.occExited(t);
    d_exitDoor = door;
    d_exitTime = t;
    doorCrossed(kb, door, t);
  }

  private void doorCrossed(KB kb, ANode door, double t) {
    d_behavior.doorCrossed(t, this, door.doorQueue);
    if (d_goalInstance != null) d_goalInstance.doorCrossed(this, door.doorQueue);
  }

  /** Puts the agent on the floor of t at (x, y) and makes t's node its node. */
  void place(Tri t, double x, double y) {
    setLoc(t, new Point3d(x, y, Mesh.zAt(t, x, y)));
    d_occ.curNode = t.node;
  }

  private void setLoc(Tri t, Point3d p) {
    d_loc = new TriPoint(t, p);
    d_occ.loc = p;
    d_occ.tri = t;
  }

  //--------------------------------------------------------------------------------------------
  // state

  public Occupant getOcc() {
    return d_occ;
  }

  public int getId() {
    return d_occ.id;
  }

  public AiCore getAiCore() {
    return d_aiCore;
  }

  /**
   * The position, the same point as Occupant.loc. Callers only read it.
   */
  public Point3d getPos() {
    return d_occ.loc;
  }

  /**
   * The velocity, as a fresh copy.
   */
  public Vector3d getVel() {
    return new Vector3d(d_vel);
  }

  /**
   * The unit horizontal facing direction, as a copy.
   */
  public Vector3d getDirFacing() {
    return new Vector3d(d_facing);
  }

  public TriPoint getLoc() {
    return d_loc;
  }

  public double getRadius() {
    return d_occ.radius;
  }

  /**
   * The radius times the last steer's squeeze factor.
   */
  public double getCollisionRadius() {
    return d_lastSteer == null ? d_occ.radius : d_occ.radius * d_lastSteer.squeezeFactor;
  }

  /**
   * The collision radius used for wall traces at the current place.
   */
  public double getCollisionRadius(Mesh mesh) {
    return getCollisionRadius() * d_occ.nodeSqueezeFactor;
  }

  /**
   * False: nothing selects occupants.
   */
  public boolean isSelected() {
    return false;
  }

  public Steer getLastSteer() {
    return d_lastSteer;
  }

  /**
   * The curve of the seek curve steered along last (a zero-length stand-in while waiting); null
   * before the first steer.
   */
  public IParametric3D getSeekCurve() {
    SeekCurve sc = d_seekCurve;
    return sc == null ? null : sc.curve;
  }

  /**
   * The current behaviour's path follow; null for wander behaviours.
   */
  public PathFollow getPathFollow() {
    return d_behavior == null ? null : d_behavior.getPathFollow(this);
  }

  /**
   * True when the current behaviour gave no seek curve or has no path follow.
   */
  public boolean isWaiting() {
    return d_waiting || getPathFollow() == null;
  }

  public IProgressNote getProgress(KB kb) {
    return d_goalInstance == null ? IProgressNote.PROGRESSING : d_goalInstance.getProgress(kb, this);
  }

  public ISeekGoal getCurrentSeekGoal() {
    return d_currentSeekGoal;
  }

  public IGoal getCurrentGoal() {
    return d_currentGoal;
  }

  public ISeekGoal getPreviousSeekGoal() {
    return d_previousSeekGoal;
  }

  public int getGoalIx() {
    return d_goalIx;
  }

  /**
   * The absolute sim time of the next steering update.
   */
  public double calcNextUpdate(KB kb, double reacTime) {
    return kb.getCurrentSimTime() + reacTime;
  }

  /**
   * The free speed over the time to reach it (Occupant.accelFactor).
   */
  public double getMaxStartAccel(KB kb) {
    // The floors keep the result finite. Example: 1.2 m/s and accelFactor 0.6 give 2 m/s^2, and
    // accelFactor 0 gives 1200.
    return Math.max(getMaxVel(kb, d_occ), 1e-3) / Math.max(d_occ.accelFactor, 1e-3);
  }

  /**
   * The same rate as speeding up.
   */
  public double getMaxStopAccel(KB kb) {
    return getMaxStartAccel(kb);
  }

  public double getComfortDist(KB kb) {
    return d_occ.comfortDist;
  }

  /**
   * The priority others see: the last steer's, or the base priority before any steer.
   */
  public double getPriority(KB kb) {
    return d_lastSteer == null ? d_occ.priority : d_lastSteer.priority;
  }

  /**
   * True if the agent at its current position crosses a wall.
   */
  public boolean clipsBoundary(KB kb) {
    return !kb.getMesh().getCloseBoundaries(d_loc.tri, getPos(), d_occ.curNode, getRadius() - 0.01,
        PathFilters.filterEdges(EdgeFilters.acceptAll())).isEmpty();
  }

  /**
   * The door the agent is about to enter (v1) with the room beyond it (v2), or null: the next
   * door of its route. The flag is not used.
   */
  public Pair<?, ?> getTargetDoor(boolean flag) {
    PathFollow pf = getPathFollow();
    ANode door = pf == null ? null : pf.getNextDoor();
    if (door == null) return null;
    // The far side of the door is found from the agent's node. An agent in neither of the two
    // nodes gets the left one.
    return new Pair<ANode, ANode>(door, door.getLeft() == d_occ.curNode ? door.getRight() : door.getLeft());
  }

  //--------------------------------------------------------------------------------------------
  // goals, exit and elevator rides (driven by AiCore and ElevatorControl)

  /** The exit door the agent went out by, or null while it is on the mesh. */
  public ANode getExitDoor() {
    return d_exitDoor;
  }

  /** True while an elevator car carries the agent. */
  public boolean isRiding() {
    return d_riding;
  }

  void setRiding(boolean riding) {
    d_riding = riding;
    if (riding) {
      // A rider has no speed, no node and no steer, so its collision radius falls back to the bare
      // radius.
      d_vel.set(0, 0, 0);
      d_occ.curNode = null;
      d_lastSteer = null;
    }
  }

  IGoalInstance getGoalInstance() {
    return d_goalInstance;
  }

  /**
   * Begins goal g, number ix of the goal list, and takes its behaviour. An idle goal that comes
   * before any seek goal idles at the agent's place.
   */
  void beginGoal(KB kb, int ix, IGoal g) {
    d_goalIx = ix;
    d_currentGoal = g;
    if (g instanceof ISeekGoal) {
      d_previousSeekGoal = d_currentSeekGoal;
      d_currentSeekGoal = (ISeekGoal) g;
    } else if (d_currentSeekGoal == null) {
      d_currentSeekGoal = new PointGoal(new ITpSource.ConstTpSource(d_loc), getRadius());
    }
    // A fresh AiCore for each goal.
    d_aiCore = g instanceof IIdleGoal ? new AiCore.Idle() : new AiCore();
    // The agent waits until preMove gets a curve from the new behaviour.
    d_waiting = true;
    d_goalInstance = g.begin(kb, this);
    d_behavior = d_goalInstance.getSteeringBehavior(kb, this);
  }

  /**
   * Ends the agent: no goal is left, or it went out. An exit is recorded in the statistics; an
   * agent that stays leaves its node now.
   */
  void finish(KB kb) {
    d_done = true;
    d_goalInstance = null;
    d_behavior = null;
    d_vel.set(0, 0, 0);
    if (d_exitDoor != null) {
      // The exit is recorded at the crossing time, not at the time of finish.
      kb.getOccStats().recordExit(this, d_exitTime);
    } else if (d_occ.curNode != null) {
      d_occ.curNode.occExited(kb.getCurrentSimTime());
    }
  }

  //--------------------------------------------------------------------------------------------
  // formulas

  /**
   * The free walking speed on the occupant's triangle: its terrain (stairs are slower) and speed
   * modifier applied to Occupant.maxVel.
   */
  public static double getMaxVel(KB kb, Occupant occ) {
    IFunction1d f = occ.fundamental != null ? occ.fundamental : KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
    return KnownFuncs.getSpeedInTri(occ.maxVel, false, occ.tri, 0.0, f);
  }

  /**
   * The speed at a crowd density in pers/m2, from the occupant's fundamental diagram.
   */
  public static double getMaxVel(KB kb, Occupant occ, double density) {
    IFunction1d f = occ.fundamental != null ? occ.fundamental : KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
    double vMax = getMaxVel(kb, occ);
    // The diagram's factor is clamped to [0, 1], so the speed never exceeds the free speed.
    return vMax * Math.max(0.0, Math.min(1.0, f.get(density)));
  }

  /**
   * vel^2 / (2 decel).
   */
  public static double calcStopDist(double vel, double decel) {
    // Example: 1.2 m/s with 2 m/s^2 gives 0.36 m.
    return vel * vel / (2 * decel);
  }

  /**
   * (toVel - fromVel) / accel.
   */
  public static double calcSpeedupTime(double fromVel, double toVel, double accel) {
    // Negative when slowing down.
    return (toVel - fromVel) / accel;
  }

  /**
   * The highest speed from which the agent can still stop within dist: sqrt(2 decel dist).
   */
  public static double calcMaxVelToStop(double fromVel, double decel, double dist) {
    // Example: 1 m/s^2 over 0.5 m gives 1 m/s.
    return Math.sqrt(2 * decel * dist);
  }

  /**
   * The peak speed when accelerating at a from v0 and braking at b to v1 over dist:
   * v^2 = (2ab dist + b v0^2 + a v1^2) / (a + b).
   */
  public static double calcMaxVel(double v0, double v1, double startAccel, double stopAccel, double dist) {
    double a = startAccel;
    double b = stopAccel;
    // Example: v0 = v1 = 0, a = b = 1, dist = 2 gives sqrt(4 / 2) = 1.41 m/s.
    return Math.sqrt((2 * a * b * dist + b * v0 * v0 + a * v1 * v1) / (a + b));
  }
}
