package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.value.IFunction1d;
import inferno.geom.SeekCurve;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.Pair;

/**
 * The simulated agent of one occupant: places itself on the mesh, steers, moves and steps
 * through its goals.
 */
public class OccAgent implements IAgent, Serializable {
  private static final long serialVersionUID = 1L;

  private final Occupant d_occ;
  private final AiCore d_aiCore;
  private final Vector3d d_vel = new Vector3d();
  private final Vector3d d_facing = new Vector3d(1, 0, 0);
  private TriPoint d_loc;
  private boolean d_done = false;
  private transient boolean d_selected = false;

  private Steer d_lastSteer = null;
  private ISteeringBehavior d_behavior = null;
  private SeekCurve d_seekCurve = null;

  private int d_goalIx = -1;
  private IGoal d_currentGoal = null;
  private IGoalInstance d_goalInstance = null;
  private ISeekGoal d_currentSeekGoal = null;
  private ISeekGoal d_previousSeekGoal = null;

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

  @Override
  public boolean init(KB kb, Param p) {
    // GAP #6
    throw new UnsupportedOperationException();
  }

  @Override
  public void preMove(KB kb, Param p, double dt) {
    // GAP #6
    throw new UnsupportedOperationException();
  }

  @Override
  public void update(KB kb, Param p, double dt) {
    // GAP #6
    throw new UnsupportedOperationException();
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
    // GAP #6
    throw new UnsupportedOperationException();
  }

  public boolean isSelected() {
    return d_selected;
  }

  public void setSelected(boolean selected) {
    d_selected = selected;
  }

  public Steer getLastSteer() {
    return d_lastSteer;
  }

  /**
   * The curve of the current seek curve; null only while waiting.
   */
  public IParametric3D getSeekCurve() {
    return d_seekCurve == null ? null : d_seekCurve.curve;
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
    return d_seekCurve == null || getPathFollow() == null;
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

  public double getMaxStartAccel(KB kb) {
    // GAP #6
    throw new UnsupportedOperationException();
  }

  public double getMaxStopAccel(KB kb) {
    // GAP #6
    throw new UnsupportedOperationException();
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
    // GAP #6
    throw new UnsupportedOperationException();
  }

  /**
   * The door the agent is about to enter (v1) with its side or target room (v2), or null.
   */
  public Pair<?, ?> getTargetDoor(boolean flag) {
    // GAP #6
    throw new UnsupportedOperationException();
  }

  //--------------------------------------------------------------------------------------------
  // formulas

  /**
   * The free walking speed.
   */
  public static double getMaxVel(KB kb, Occupant occ) {
    return occ.maxVel;
  }

  /**
   * The speed at a crowd density in pers/m2, from the occupant's fundamental diagram.
   */
  public static double getMaxVel(KB kb, Occupant occ, double density) {
    IFunction1d f = occ.fundamental != null ? occ.fundamental : KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
    double vMax = getMaxVel(kb, occ);
    return vMax * Math.max(0.0, Math.min(1.0, f.get(density)));
  }

  /**
   * vel^2 / (2 decel).
   */
  public static double calcStopDist(double vel, double decel) {
    return vel * vel / (2 * decel);
  }

  /**
   * (toVel - fromVel) / accel.
   */
  public static double calcSpeedupTime(double fromVel, double toVel, double accel) {
    return (toVel - fromVel) / accel;
  }

  /**
   * The highest speed from which the agent can still stop within dist: sqrt(2 decel dist).
   */
  public static double calcMaxVelToStop(double fromVel, double decel, double dist) {
    return Math.sqrt(2 * decel * dist);
  }

  /**
   * The peak speed when accelerating at a from v0 and braking at b to v1 over dist:
   * v^2 = (2ab dist + b v0^2 + a v1^2) / (a + b).
   */
  public static double calcMaxVel(double v0, double v1, double startAccel, double stopAccel, double dist) {
    double a = startAccel;
    double b = stopAccel;
    return Math.sqrt((2 * a * b * dist + b * v0 * v0 + a * v1 * v1) / (a + b));
  }
}
