package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.SeekInfo;
import inferno.sim.steering.inverse.SeekWallSeparation;
import inferno.sim.steering.inverse.Senses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

/**
 * Steps models through the KB and the agents as Engine's loop does (SimLoop) and checks what the
 * occupants do.
 */
public class StepTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The example with reactive_steering set. */
  private static String example(boolean reactive) throws Exception {
    // No change if the example has no "[param]" line.
    return SimLoop.example().replace("[param]\n", "[param]\nreactive_steering " + reactive + "\n");
  }

  /**
   * The example with reactive_steering set, the profile lines added and these occupants instead of
   * its own.
   */
  private static String example(boolean reactive, String profiles, String occupants) throws Exception {
    String text = example(reactive);
    // The added profile lines keep the example's own. Its occupants and everything after them are
    // dropped.
    return text.substring(0, text.indexOf("[occupants]\n")) + profiles + "[occupants]\n" + occupants;
  }

  @Test
  public void everyoneLeavesByTheExitWithReactiveSteering() throws Exception {
    checkEvacuation(new SimLoop(example(true), tmp.newFolder()));
  }

  @Test
  public void everyoneLeavesByTheExitWithSimpleSteering() throws Exception {
    checkEvacuation(new SimLoop(example(false), tmp.newFolder()));
  }

  /**
   * The four occupants of Room00 go through Door01 and out by Exit03 at a walking pace, one at a
   * time through its 1.33 p/s queue.
   */
  private static void checkEvacuation(SimLoop loop) throws Exception {
    // The cap of 120 s gives room for a failing run to show how late it ended.
    double end = loop.run(120);
    assertTrue("ended at " + end, end < 60);
    List<Double> times = new ArrayList<>();
    Point3d exit = new Point3d(10, 2, 0);
    for (OccAgent a : loop.kb.getOccs()) {
      assertTrue(a.isDone());
      assertEquals(loop.node("Exit03"), a.getExitDoor());
      // The final position, flattened to z = 0, lies within 0.51 m of the exit midpoint.
      double straight = new Point3d(a.getPos().x, a.getPos().y, 0).distance(exit);
      assertTrue(a.getOcc().totalDistanceMeters > 2.5);
      double exitTime = loop.kb.getOccStats().getExitTime(a);
      // No one can beat its path length walked at its top speed.
      assertTrue(exitTime > a.getOcc().totalDistanceMeters / a.getOcc().maxVel);
      assertTrue(straight < 0.51);
      times.add(exitTime);
    }
    Collections.sort(times);
    for (int i = 1; i < times.size(); i++) {
      // At 1.33 persons per second the gap is about 0.752 s. 0.03 s of slack leaves about 0.722 s.
      assertTrue("exit gap " + (times.get(i) - times.get(i - 1)), times.get(i) - times.get(i - 1) > 1 / 1.33 - 0.03);
    }
    assertTrue(times.get(3) < 40);
    assertEquals(4, loop.node("Exit03").getTotalUsage());
    assertEquals(4, loop.node("Door01").getTotalUsage());
    assertEquals(4, loop.node("Room02").getTotalUsage());
    assertEquals(0.0, loop.node("Room00").getTimeFirstPersonEntered(), 0);
    // The last exit time in the stats matches the exit's record.
    assertEquals(times.get(3), loop.node("Exit03").getTimeLastPersonExited(), 1e-9);
    assertEquals(0, loop.node("Room02").getNumOccupants());
  }

  /**
   * Closing Door01, or blocking the triangle behind it, stops the flow out of Room00 until the
   * door opens again or the blockage goes.
   */
  @Test
  public void closedDoorOrBlockageStopsFlowUntilUndone() throws Exception {
    // Both variants undo at 15 s.
    String[] extra = { "[events]\n0 close_door 1\n15 open_door 1\n",
        "[blockages]\n0: blk -1 0 7\n[events]\n0 add_blockage blk\n15 remove_blockage blk\n" };
    for (String ev : extra) {
      SimLoop loop = new SimLoop(example(true) + ev, tmp.newFolder());
      // Stops before 15 s, so neither undo has run yet.
      while (loop.t < 14.9) {
        loop.step();
      }
      ANode door = loop.node("Door01");
      assertEquals(0, door.getTotalUsage());
      assertEquals(4, loop.node("Room00").getNumOccupants());
      assertEquals(4, loop.kb.getActiveAgents().size());
      loop.run(60);
      assertTrue(loop.kb.getAgents().isEmpty());
      assertEquals(4, door.getTotalUsage());
      // No one can pass the door before it is reopened or cleared.
      assertTrue(door.getTimeFirstPersonEntered() >= 15);
    }
  }

  /**
   * With reactive steering, an occupant that starts by the wall beside Door01 turns into the
   * opening and leaves; one that waits in Room02 idles at least its radius inside the exit and
   * leaves once the wait is over.
   */
  @Test
  public void occupantsBesideADoorOrWaitingByTheExitGetOut() throws Exception {
    SimLoop loop = new SimLoop(example(true, "", "0: occ0 Default 0 4.7 3.5 0.0 radius=0.2286\n"), tmp.newFolder());
    OccAgent a = loop.kb.getAgents().get(0);
    loop.run(10);
    assertEquals(loop.node("Exit03"), a.getExitDoor());

    loop = new SimLoop(example(true, "1: GOTO ROOM 2; WAIT 15; GOTO EXIT nearest\n",
        "0: occ0 Default 1 2.5 2.0 0.0 radius=0.2286\n"), tmp.newFolder());
    a = loop.kb.getAgents().get(0);
    while (a.getGoalIx() < 2 && loop.t < 30) {
      loop.step();
      // While waiting, the occupant keeps at least its radius, less 1e-3 m, from the exit line x =
      // 10.
      assertTrue(a.getGoalIx() != 1 || 10 - a.getPos().x > a.getRadius() - 1e-3);
    }
    double waitEnd = loop.t;
    // Leaves 2 s to get out once the wait is over.
    loop.run(waitEnd + 2);
    assertEquals(loop.node("Exit03"), a.getExitDoor());
  }

  /**
   * Without reactive steering, two occupants meeting head-on in Door01 block each other until the
   * cycle breaker gives one a free pass; both then leave.
   */
  @Test
  public void occupantsMeetingInADoorGetOutWithSimpleSteering() throws Exception {
    SimLoop loop = new SimLoop(example(false, "1: GOTO ROOM 0; GOTO EXIT nearest\n",
        "0: occ0 Default 0 2.0 1.0 0.0 radius=0.2286\n1: occ1 Default 1 8.0 1.0 0.0 radius=0.2286\n"), tmp.newFolder());
    assertTrue(loop.run(15) < 15);
    assertEquals(2, loop.node("Exit03").getTotalUsage());
  }

  /** A FACTOR 0.5 speed modifier on every triangle halves the walking speed in both modes. */
  @Test
  public void speedModifierEventSlowsWalking() throws Exception {
    for (boolean reactive : new boolean[] { true, false }) {
      // Triangles 0 to 9 are all listed, so the factor applies everywhere.
      SimLoop loop = new SimLoop(example(reactive) + "[events]\n0 set_speed_mod FACTOR 0.5 0 1 2 3 4 5 6 7 8 9\n",
          tmp.newFolder());
      double top = 0;
      while (loop.t < 8) {
        loop.step();
        for (OccAgent a : loop.kb.getAgents()) {
          top = Math.max(top, a.getVel().length());
        }
      }
      // Sampled over the first 8 s of each mode.
      assertTrue("top speed " + top, top > 0.5 && top < 0.6);
      assertTrue(loop.run(60) < 60);
    }
  }

  /** A straight corridor, 10 m by 1.5 m, with an exit at each end. */
  private static final String CORRIDOR = "[version]\n6\n[param]\ndt_init 0.025\n[nodes]\n0: Hall\n1: West\n2: East\n"
      + "[doors]\n1: 1 1.5 0 - Infinity\n2: 2 1.5 0 - Infinity\n"
      + "[verts]\n0: 0 0 0\n1: 10 0 0\n2: 10 1.5 0\n3: 0 1.5 0\n"
      + "[navmesh]\n0: 0 open 0 1 2\n1: 0 open 0 2 3\n"
      + "[edges]\nexit_door 1 3 0\nexit_door 2 1 2\nboundary 0 1\nboundary 2 3\n"
      + "[profiles]\n0: GOTO EXIT 2\n1: GOTO EXIT 1\n"
      + "[occupants]\n0: a Default 0 1.0 0.75 0.0\n1: b Default 1 9.0 0.75 0.0\n";

  /**
   * Two occupants walking at each other along the middle of a corridor pass and go out, without
   * their (squeezed) bodies overlapping the walls, or coming into each other unless a free pass
   * makes one a ghost to the other (its steer no longer collides with the other).
   */
  @Test
  public void occupantsMeetingHeadOnPassEachOther() throws Exception {
    SimLoop loop = new SimLoop(CORRIDOR, tmp.newFolder());
    OccAgent a = loop.kb.getAgents().get(0);
    OccAgent b = loop.kb.getAgents().get(1);
    // The smallest body the squeeze allows, used as the bound below.
    double squeezed = a.getOcc().getCollisionRadius(a.getOcc().minSqueezeFactor);
    double gap = Double.MAX_VALUE;
    while (!loop.kb.getAgents().isEmpty() && loop.t < 30) {
      loop.step();
      if (!a.isDone() && !b.isDone()) {
        double was = gap;
        gap = a.getPos().distance(b.getPos());
        boolean ghost = !a.getLastSteer().collisionFilter.test(b) || !b.getLastSteer().collisionFilter.test(a);
        // The gap may shrink below two squeezed radii, with 1 cm of slack, only while one of the
        // two is a ghost to the other.
        assertTrue("gap " + gap, gap > 2 * squeezed - 0.01 || gap >= was || ghost);
      }
      for (OccAgent o : new OccAgent[] { a, b }) {
        // Both walls, y = 0 and y = 1.5, with the same 1 cm of slack.
        assertTrue(o.getPos().y > squeezed - 0.01 && o.getPos().y < 1.5 - squeezed + 0.01);
      }
    }
    loop.kb.getThreadPool().stopAndClearThreads();
    assertTrue(a.isDone() && b.isDone());
    assertEquals(loop.node("East"), a.getExitDoor());
    assertEquals(loop.node("West"), b.getExitDoor());
    assertTrue(loop.kb.getOccStats().getExitTime(a) < 20 && loop.kb.getOccStats().getExitTime(b) < 20);
  }

  /**
   * An occupant walking along a corridor wall, half its boundary layer from it, pays half the wall
   * separation cost: the cost falls from 1 at the wall to 0 at the layer's edge.
   */
  @Test
  public void wallSeparationCostFallsAcrossTheBoundaryLayer() throws Exception {
    // Moves a to y = 0.28. With the default radius this puts its edge half a boundary layer from
    // the wall, as asserted next.
    SimLoop loop = new SimLoop(CORRIDOR.replace("1.0 0.75 0.0\n", "1.0 0.28 0.0\n"), tmp.newFolder());
    OccAgent a = loop.kb.getAgents().get(0);
    assertEquals(a.getOcc().boundaryLayer / 2, a.getPos().y - a.getRadius(), 1e-9);
    // A seek line along the wall, at the same y.
    SeekCurve curve = Util.generateSeekCurve(loop.kb, a, new LineSeg3D(a.getPos(), new Point3d(9, 0.28, 0)),
        EdgeFilters.acceptAll());
    OccInfo info = new OccInfo(a, a.getRadius(), a.getOcc().priority, Filters.acceptAll(), Filters.acceptAll(),
        new OccInfo.CachedData(loop.kb, a));
    Senses senses = new Senses(loop.kb, a, curve.curve, curve.wallSlider, Filters.acceptAll(), 0, 1, 1);
    SeekInfo seek = new SeekInfo(curve.curve, curve.transientPathFilter, true);
    double[] cost = new SeekWallSeparation(loop.kb, info, seek, senses).getCost(loop.kb, info, senses, seek, null);
    loop.kb.getThreadPool().stopAndClearThreads();
    // Halfway across the layer the cost must be exactly 0.5.
    assertEquals(0.5, cost[0], 1e-9);
  }

  /** A lobby 3 m above a ground room with an exit; an elevator discharges to the ground room. */
  private static final String ELEVATOR = "[version]\n6\n[param]\ndt_init 0.025\nreactive_steering %s\n"
      + "[nodes]\n0: Ground\n1: Lobby\n2: Exit\n[doors]\n2: 2 1.0 0 - Infinity\n"
      + "[verts]\n0: 0 0 0\n1: 4 0 0\n2: 4 4 0\n3: 0 4 0\n4: 0 0 3\n5: 4 0 3\n6: 4 4 3\n7: 0 4 3\n"
      + "[navmesh]\n0: 0 open 0 1 2\n1: 0 open 0 2 3\n2: 1 open 4 5 6\n3: 1 open 4 6 7\n"
      + "[edges]\nexit_door 2 1 2\nboundary 0 1\nboundary 2 3\nboundary 3 0\nboundary 4 5\nboundary 5 6\n"
      + "boundary 6 7\nboundary 7 4\n[elevator-discharge]\n0: 0 1.0 2.5 1.0 1.0\n"
      + "[elevator-level-data]\n0 1 1 0.1 0.0 1.0\n[profiles]\n0: WAIT_UNTIL_INSIDE 0; GOTO EXIT 2\n"
      + "[occupants]\n0: e0 Default 0 1.0 1.0 3.0\n1: e1 Default 0 3.0 3.0 3.0\n";

  /**
   * Occupants waiting in the lobby ride the car down, one per trip (16 m² at 0.1 p/m²), and leave
   * by the ground exit.
   */
  @Test
  public void elevatorCarriesWaitingOccupantsDown() throws Exception {
    for (boolean reactive : new boolean[] { false, true }) {
      SimLoop loop = new SimLoop(String.format(ELEVATOR, reactive), tmp.newFolder());
      // By 9 s one occupant is still in the lobby and one is riding.
      while (loop.t < 9) {
        loop.step();
      }
      assertEquals(1, loop.node("Lobby").getNumOccupants());
      assertEquals(1, loop.kb.getAgents().stream().filter(OccAgent::isRiding).count());
      loop.run(60);
      assertTrue(loop.kb.getAgents().isEmpty());
      // Both occupants come through the ground room.
      assertEquals(2, loop.node("Ground").getTotalUsage());
      for (OccAgent a : loop.kb.getOccs()) {
        assertEquals(loop.node("Exit"), a.getExitDoor());
        // No one gets out before the 9 s check.
        assertTrue(loop.kb.getOccStats().getExitTime(a) > 9);
      }
    }
  }
}
