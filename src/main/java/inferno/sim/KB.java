package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.Occupant;
import inferno.data2.Props;
import inferno.data2.Region;
import inferno.util.MTListProcessorPool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Pair;

/**
 * The knowledge base: the model read from the input file and the run-time state of the
 * simulation.
 */
public class KB implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Debug print switch for the steering code. */
  public static boolean DEBUG_STEERING = false;

  /**
   * The quantity a density region reports besides the density.
   */
  public enum DensityRegionType {
    SPEED,
    COMFORT_DIST
  }

  private final Param d_param;
  private final List<ANode> d_nodes = new ArrayList<>();
  private final List<Blockage> d_blockages = new ArrayList<>();
  private final List<Camera> d_cameras = new ArrayList<>();
  private final List<String> d_metaData = new ArrayList<>();
  /**
   * One op per time key. addEvent merges several ops at the same time into one Sequence. Times
   * must be equal doubles to share a key, so 1.0 and 0.1 * 10 make two keys.
   */
  private final NavigableMap<Double, EngineOp> d_events = new TreeMap<>();
  private final List<Pair<Region, DensityRegionType>> d_densityRegions = new ArrayList<>();
  private final ElevatorControl d_elevatorControl = new ElevatorControl();
  private final List<Occupant> d_pendingOccs = new ArrayList<>();
  private Mesh d_mesh;

  // run-time state
  /** Every agent ever created (except invalidated ones), in occupant order. */
  private final List<OccAgent> d_allAgents = new ArrayList<>();
  /** The live agent list; finished agents are pruned in place. */
  private final List<OccAgent> d_agents = new ArrayList<>();
  private final List<CameraAgent> d_cameraAgents = new ArrayList<>();
  private final List<ANode> d_doorNodes = new ArrayList<>();
  private final List<ANode> d_queuingDoors = new ArrayList<>();
  private final OccStats d_occStats = new OccStats();
  private final PathEstimates d_pathEstimates = new PathEstimates(this);
  private final OccFinder d_occFinder = new OccFinder();
  private double d_simTime = 0;
  /**
   * NaN marks the value as not yet computed for this step. It is volatile so pool threads see the
   * reset and the computed value. Two threads computing it at once store the same result.
   */
  private volatile double d_maxAgentRadius = Double.NaN;
  /**
   * Membership is by identity, not by OccAgent.equals.
   */
  private final Set<OccAgent> d_cycleBreakers = Collections.newSetFromMap(new IdentityHashMap<OccAgent, Boolean>());

  /**
   * Not serialized. getThreadPool builds it again on first use after a restore.
   */
  private transient MTListProcessorPool d_threadPool;
  private transient Props d_props;

  public KB(Param param) {
    d_param = param;
    d_props = new NullProps();
  }

  /**
   * Restore transient members.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    // Props are not serialized. A restored KB reports nothing until setProps is called again.
    d_props = new NullProps();
  }

  //--------------------------------------------------------------------------------------------
  // model

  public Param getParams() {
    return d_param;
  }

  public List<ANode> getNodes() {
    return d_nodes;
  }

  public void addNode(ANode n) {
    d_nodes.add(n);
  }

  public List<Blockage> getBlockages() {
    return d_blockages;
  }

  /**
   * The blockages named name; empty if there are none.
   */
  public List<Blockage> getBlockages(String name) {
    // name must not be null. A blockage with a null name never matches.
    List<Blockage> ret = new ArrayList<>();
    for (Blockage b : d_blockages) {
      if (name.equals(b.name)) {
        ret.add(b);
      }
    }
    return ret;
  }

  public void addBlockage(Blockage b) {
    d_blockages.add(b);
  }

  public Mesh getMesh() {
    return d_mesh;
  }

  public void setMesh(Mesh m) {
    d_mesh = m;
  }

  public ElevatorControl getElevatorControl() {
    return d_elevatorControl;
  }

  public List<Camera> getCameras() {
    return d_cameras;
  }

  public void addCamera(Camera c) {
    d_cameras.add(c);
  }

  /**
   * Stores one raw [meta] line.
   */
  public void addMetaData(String line) {
    d_metaData.add(line);
  }

  /**
   * Schedules op at sim time; ops that share a time run in the order they were added.
   */
  public void addEvent(double time, EngineOp op) {
    EngineOp prev = d_events.get(time);
    if (prev == null) {
      // First op at this time. A second op wraps both in a Sequence, and later ones are appended
      // to it, so their order is kept.
      d_events.put(time, op);
    } else if (prev instanceof EngineOp.Sequence) {
      ((EngineOp.Sequence) prev).add(op);
    } else {
      d_events.put(time, new EngineOp.Sequence(prev, op));
    }
  }

  public void addDensityRegion(Region r, DensityRegionType type) {
    d_densityRegions.add(new Pair<>(r, type));
  }

  public Collection<Pair<Region, DensityRegionType>> getDensityRegions() {
    return d_densityRegions;
  }

  /**
   * Adds an occupant placed by OccAdder; its agent is made by {@link #init()}.
   */
  public void addOcc(Occupant occ) {
    d_pendingOccs.add(occ);
  }

  /**
   * Completes the KB after the mesh, profiles and occupants: builds the agents, the camera agents
   * and the door lists (a door queues when ANode.createDoorQueueData gave it a DoorQueue).
   */
  public void init() {
    // Agents are made in occupant order, so d_allAgents and d_agents start in the same order.
    for (Occupant occ : d_pendingOccs) {
      OccAgent a = new OccAgent(occ);
      d_allAgents.add(a);
      d_agents.add(a);
    }
    // Cleared so that a second init makes no duplicate agents.
    d_pendingOccs.clear();
    for (Camera c : d_cameras) {
      d_cameraAgents.add(new CameraAgent(c));
    }
    // Rebuilt from d_nodes each time, so the door lists follow the current nodes.
    d_doorNodes.clear();
    d_queuingDoors.clear();
    for (ANode n : d_nodes) {
      if (n.isDoor()) {
        d_doorNodes.add(n);
        if (n.doorQueue != null) {
          d_queuingDoors.add(n);
        }
      }
    }
  }

  //--------------------------------------------------------------------------------------------
  // sensing

  /**
   * Calls result.mark(occ, containment) for each agent not yet done whose bounding box (radius
   * around its position, height above it) meets the test region.
   */
  public void findOccs(ITest test, IResult<OccAgent> result) {
    for (OccAgent a : d_agents) {
      // Done agents stay in d_agents until pruneFinishedAgents, so they are skipped here.
      if (a.isDone()) continue;
      Point3d p = a.getPos();
      double r = a.getRadius();
      // The box spans the radius in plan and runs from the feet (p.z) up to the occupant's height.
      Containment c = test.test(new AABox(new Point3d(p.x - r, p.y - r, p.z),
          new Point3d(p.x + r, p.y + r, p.z + a.getOcc().height)));
      // Partly contained agents are marked as well, with their containment, so the result can tell
      // them from fully contained ones.
      if (c != Containment.OUTSIDE) result.mark(a, c);
    }
  }

  public OccFinder getOccFinder() {
    return d_occFinder;
  }

  //--------------------------------------------------------------------------------------------
  // run

  /**
   * The live agent list, including agents that are done but not yet pruned.
   */
  public List<OccAgent> getAgents() {
    return d_agents;
  }

  public List<CameraAgent> getCameraAgents() {
    return d_cameraAgents;
  }

  /**
   * The agents not yet done.
   */
  public Collection<OccAgent> getActiveAgents() {
    List<OccAgent> ret = new ArrayList<>();
    for (OccAgent a : d_agents) {
      if (!a.isDone()) {
        ret.add(a);
      }
    }
    return ret;
  }

  /**
   * Every agent of the run, including the pruned ones.
   */
  public List<OccAgent> getOccs() {
    return d_allAgents;
  }

  public NavigableMap<Double, EngineOp> getEvents() {
    return d_events;
  }

  /**
   * A consistency check for assertions.
   */
  public boolean isValid() {
    if (d_mesh == null) return false;
    for (OccAgent a : d_agents) {
      if (a == null || a.getOcc() == null) return false;
    }
    // Every queuing door must also be in the door list, as init builds them.
    return d_doorNodes.containsAll(d_queuingDoors);
  }

  public synchronized MTListProcessorPool getThreadPool() {
    if (d_threadPool == null) {
      d_threadPool = new MTListProcessorPool();
    }
    return d_threadPool;
  }

  public boolean hasQueueingDoors() {
    return !d_queuingDoors.isEmpty();
  }

  public Collection<ANode> getQueuingDoors() {
    return d_queuingDoors;
  }

  public Collection<ANode> getDoorNodes() {
    return d_doorNodes;
  }

  /**
   * Shrinks the internal edges used for path planning, within maxTrimError.
   */
  public void trimMeshes(double maxTrimError) {
    d_mesh.trim(maxTrimError);
  }

  /**
   * Removes the agents whose init failed.
   */
  public void invalidateAgents(Collection<OccAgent> failed) {
    // Dropped from both lists, so the agent appears neither in the run nor in the statistics.
    d_agents.removeAll(failed);
    d_allAgents.removeAll(failed);
  }

  /**
   * Refreshes each node's occupant count and usage times.
   */
  public void updateNodeCounts() {
    for (ANode n : d_nodes) {
      // Reset first, so nodes that no agent stands on read 0.
      n.setNumOccupants(0);
    }
    // Riders and exited agents have a null curNode and are not counted. Done agents are also
    // skipped before they are pruned.
    for (OccAgent a : d_agents) {
      ANode n = a.getOcc().curNode;
      if (!a.isDone() && n != null) {
        n.setNumOccupants(n.getNumOccupants() + 1);
      }
    }
  }

  public void setCurrentSimTime(double t) {
    d_simTime = t;
  }

  public double getCurrentSimTime() {
    return d_simTime;
  }

  /**
   * Drops the values cached for one step.
   */
  public void clearPerTimeStepCaches() {
    d_maxAgentRadius = Double.NaN;
  }

  /**
   * The largest body radius of the live agents, cached for the step: the reach of a neighbour
   * search around an agent.
   */
  public double getMaxAgentRadius() {
    // Reads the volatile field once, so the NaN check and the return use the same value.
    double r = d_maxAgentRadius;
    if (Double.isNaN(r)) {
      // Starts at 0, so an empty agent list gives a radius of 0.
      r = 0;
      for (OccAgent a : d_agents) {
        r = Math.max(r, a.getRadius());
      }
      d_maxAgentRadius = r;
    }
    return r;
  }

  /**
   * Updates the collision space tracking: the occupant finder takes the agents' current positions.
   */
  public void updateOccFinder(double dt) {
    d_occFinder.update(d_agents);
  }

  /**
   * Advances the door queues and door states.
   */
  public void updateDoors(double dt) {
    for (ANode door : d_queuingDoors) {
      door.doorQueue.update(dt);
    }
  }

  /**
   * Removes the agents that are done from the live list, in place.
   */
  public void pruneFinishedAgents() {
    // d_allAgents keeps the pruned agents for statistics.
    d_agents.removeIf(OccAgent::isDone);
  }

  public OccStats getOccStats() {
    return d_occStats;
  }

  public PathEstimates getPathEstimates() {
    return d_pathEstimates;
  }

  /**
   * True if occ at pos overlaps another occupant by more than tol.
   */
  public boolean occOverlapsOthers(OccAgent occ, Point3d pos, double tol) {
    for (OccAgent o : d_agents) {
      // tol allows that much overlap. With radii 0.25 and 0.25 and tol 0.05, rr = 0.45, so centres
      // closer than 0.45 m overlap.
      double rr = occ.getCollisionRadius() + o.getCollisionRadius() - tol;
      if (o != occ && !o.isDone() && o.getPos().distanceSquared(pos) < rr * rr
          && Math.abs(o.getPos().z - pos.z) < occ.getOcc().height) {
        return true;
      }
    }
    return false;
  }

  /**
   * True for an agent that CycleBreaker.resolve has marked.
   */
  public boolean isCycleBreaker(OccAgent oa) {
    return d_cycleBreakers.contains(oa);
  }

  /**
   * Replaces the agents marked as cycle breakers.
   */
  void setCycleBreakers(Collection<OccAgent> agents) {
    // Replaces the set, so agents marked in an earlier call are unmarked.
    d_cycleBreakers.clear();
    d_cycleBreakers.addAll(agents);
  }

  public void setProps(Props p) {
    d_props = p;
  }

  public Props getProps() {
    return d_props;
  }
}
