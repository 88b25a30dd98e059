package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.Tri;
import inferno.data2.ai.IIdleGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the elevators and the groups of linked elevators that share calls, and runs them.
 * <p>
 * Each elevator has a car that starts at its discharge node (the elevator's node). Occupants call
 * it by idling in the room of one of its levels (ElevatorLevel.mapNode), for example under a
 * WAIT_UNTIL_INSIDE goal. An idle car goes to the calling level on a top-priority floor first,
 * else to the one where most wait, skipping a level another car of its linked group already
 * serves. It moves at the elevator's acceleration up to its maximum speed, opens its doors
 * (openDelay), takes on waiting occupants, closes (closeDelay), carries them to the discharge
 * node and lets them out there on its triangles.
 * <p>
 * A level's load weight is read as the load density of the car in persons per m²: a trip takes
 * at most the car's area (the discharge node's) times it, at least one person. When more than
 * overcrowdingPercentage (a fraction) of that number wait, the car takes (1 + overcrowdingFactor)
 * times as many.
 */
public class ElevatorControl implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<Elevator> d_elevators = new ArrayList<>();
  private final List<List<Elevator>> d_groups = new ArrayList<>();
  private final List<Car> d_cars = new ArrayList<>();
  private double d_lastTime = Double.NaN;

  public void addElevator(Elevator e) {
    d_elevators.add(e);
  }

  public Elevator getElevator(int index) {
    return d_elevators.get(index);
  }

  /**
   * Links the elevators into one group that shares calls.
   */
  public void linkElevators(Collection<Elevator> group) {
    d_groups.add(new ArrayList<>(group));
  }

  /**
   * Moves the cars and loads and unloads occupants.
   */
  public void update(KB kb) {
    double now = kb.getCurrentSimTime();
    // The first update has dt 0, so nothing moves on the step that builds the cars.
    double dt = Double.isNaN(d_lastTime) ? 0.0 : now - d_lastTime;
    d_lastTime = now;
    // A change in the number of elevators rebuilds every car, which resets their states and drops
    // their riders.
    if (d_cars.size() != d_elevators.size()) {
      d_cars.clear();
      for (Elevator e : d_elevators) {
        d_cars.add(new Car(e, elevation(e.node)));
      }
    }
    for (Car c : d_cars) {
      // An elevator without triangles has no car area, elevation or unload place, so it is not
      // run.
      if (!c.e.node.getMesh().isEmpty()) step(kb, c, dt, now);
    }
  }

  private enum State { IDLE, MOVING, OPENING, CLOSING }

  /** The run state of one elevator's car. */
  private static class Car implements Serializable {
    private static final long serialVersionUID = 1L;
    final Elevator e;
    final List<OccAgent> riders = new ArrayList<>();
    State state = State.IDLE;
    double z;
    double v = 0;
    double wait = 0;
    /** The level the car serves, or null when it heads for the discharge node. */
    ElevatorLevel level = null;

    Car(Elevator e, double z) {
      this.e = e;
      this.z = z;
    }
  }

  private void step(KB kb, Car c, double dt, double now) {
    switch (c.state) {
    case IDLE:
      // The car only picks a level here and starts moving on the next step.
      c.level = pickCall(kb, c);
      if (c.level != null) c.state = State.MOVING;
      break;
    case MOVING:
      double target = c.level == null ? elevation(c.e.node) : elevation(c.level.mapNode);
      double d = Math.abs(target - c.z);
      // Brakes once the stopping distance v²/(2a) reaches the distance left; v = 2 m/s and a = 1
      // m/s² brake from 2 m out.
      if (c.v * c.v / (2 * c.e.acceleration) >= d) {
        c.v = Math.max(0, c.v - c.e.acceleration * dt);
      } else {
        c.v = Math.min(c.e.maxSpeed, c.v + c.e.acceleration * dt);
      }
      // Arrives when this step would reach or pass the target, snapping z and v so the car never
      // overshoots.
      if (d <= c.v * dt || d < 1e-6) {
        c.z = target;
        c.v = 0;
        c.state = State.OPENING;
        c.wait = c.e.openDelay;
      } else {
        c.z += Math.signum(target - c.z) * c.v * dt;
      }
      break;
    case OPENING:
      c.wait -= dt;
      if (c.wait > 0) break;
      // A null level means the car stands at the discharge node, so riders leave; otherwise the
      // car takes on waiting occupants.
      if (c.level == null) {
        unload(c, now);
      } else {
        load(kb, c, now);
      }
      c.state = State.CLOSING;
      c.wait = c.e.closeDelay;
      break;
    case CLOSING:
      c.wait -= dt;
      if (c.wait > 0) break;
      // Cleared so a car with riders heads for the discharge node; an empty car goes idle, even at
      // a level where nobody boarded.
      c.level = null;
      c.state = c.riders.isEmpty() ? State.IDLE : State.MOVING;
      break;
    }
  }

  /** The level the idle car should serve next, or null. */
  private ElevatorLevel pickCall(KB kb, Car c) {
    ElevatorLevel best = null;
    int bestWaiting = 0;
    boolean bestTop = false;
    for (ElevatorLevel l : c.e.getLevels()) {
      // Skips levels without a room, the discharge node itself, and rooms a linked car already
      // serves.
      if (l.mapNode == null || l.mapNode == c.e.node || isServed(c, l.mapNode)) continue;
      int waiting = waiting(kb, l.mapNode).size();
      boolean top = c.e.getTopPriorityFloors().contains(l.floor);
      // A top-priority level beats any count; between equal ones more waiting wins, and on a tie
      // the first level stays.
      if (waiting > 0 && (best == null || (top && !bestTop) || (top == bestTop && waiting > bestWaiting))) {
        best = l;
        bestWaiting = waiting;
        bestTop = top;
      }
    }
    return best;
  }

  /** True if another car of c's linked group is on its way to, or at, the room. */
  private boolean isServed(Car c, ANode room) {
    for (List<Elevator> group : d_groups) {
      if (!group.contains(c.e)) continue;
      for (Car o : d_cars) {
        // A car counts as serving the room from the moment it picks the level until its doors
        // close there.
        if (o != c && group.contains(o.e) && o.level != null && o.level.mapNode == room) return true;
      }
    }
    return false;
  }

  /** The occupants idling in room, in agent order. */
  private static List<OccAgent> waiting(KB kb, ANode room) {
    List<OccAgent> ret = new ArrayList<>();
    for (OccAgent a : kb.getAgents()) {
      if (!a.isDone() && !a.isRiding() && a.getOcc().curNode == room && a.getAiCore() instanceof IIdleGoal) {
        ret.add(a);
      }
    }
    return ret;
  }

  private void load(KB kb, Car c, double now) {
    List<OccAgent> waiting = waiting(kb, c.level.mapNode);
    // At least one person; area 4 m² at 2 persons/m² gives 8, and with overcrowdingPercentage 0.5
    // more than 4 waiting raise it by overcrowdingFactor.
    double cap = Math.max(1, KnownFuncs.maxPersons(c.e.node.getArea(), c.level.loadWeight));
    if (waiting.size() > c.level.overcrowdingPercentage * cap) {
      cap *= 1 + c.level.overcrowdingFactor;
    }
    for (int i = 0; i < waiting.size() && c.riders.size() < cap; i++) {
      OccAgent a = waiting.get(i);
      // Marked as riding so the occupant no longer counts as waiting in any room.
      a.setRiding(true);
      c.level.mapNode.occExited(now);
      c.riders.add(a);
    }
  }

  /** Lets the riders out on the discharge node's triangles, one triangle after another. */
  private static void unload(Car c, double now) {
    List<Tri> tris = c.e.node.getMesh();
    for (int i = 0; i < c.riders.size(); i++) {
      // Riders go round the triangles in turn; 5 riders on 2 triangles land on 0, 1, 0, 1, 0, each
      // at the triangle centre.
      Tri t = tris.get(i % tris.size());
      OccAgent a = c.riders.get(i);
      a.setRiding(false);
      a.place(t, t.center.x, t.center.y);
      c.e.node.occEntered(now);
    }
    c.riders.clear();
  }

  /** The mean height of the node's triangle centres; 0 without triangles. */
  private static double elevation(ANode n) {
    double z = 0;
    for (Tri t : n.getMesh()) {
      z += t.center.z;
    }
    return n.getMesh().isEmpty() ? 0 : z / n.getMesh().size();
  }
}
