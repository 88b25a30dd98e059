package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import inferno.data2.TriPoint;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IProgressNote;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Goals, route planning and path following, driven through the KB and the agents as Engine's
 * loop does (SimLoop).
 */
public class RoutePlanTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final Point3d EXIT_MID = new Point3d(10, 2, 0);

  /** The example with its profiles and occupants replaced. */
  private static String example(String profiles, String occupants) throws Exception {
    String s = SimLoop.example();
    // Everything from "[profiles]" onward is dropped, so any section the example has after it is
    // lost too. Throws StringIndexOutOfBoundsException if the example has no "[profiles]".
    return s.substring(0, s.indexOf("[profiles]")) + "[profiles]\n" + profiles + "[occupants]\n" + occupants;
  }

  private SimLoop loop(String text) throws Exception {
    // Each loop writes into a folder of its own, so the outputs of separate runs never share
    // files.
    return new SimLoop(text, tmp.newFolder());
  }

  private static List<Point3d> route(SimLoop l, OccAgent a) {
    List<Point3d> pts = new ArrayList<>();
    // Unbounded length with the seek point included gives the whole route. The clipped calls below
    // show that the last flag only adds a point where a length limit cuts the route.
    a.getPathFollow().getSeekPoints(l.kb, a.getPos(), Double.POSITIVE_INFINITY, true, false, pts);
    return pts;
  }

  /**
   * An occupant of Room00 with an exit goal heads for a point of Door01 clear of its ends, its
   * route runs on to the exit, and its distance to goal falls as it walks until it goes out.
   */
  @Test
  public void exitGoalRoutesThroughTheDoorToTheExit() throws Exception {
    SimLoop l = loop(example("0: GOTO EXIT nearest\n", "0: occ0 Default 0 1.0 1.0 0.0 radius=0.2286\n"));
    OccAgent a = l.kb.getAgents().get(0);
    // One step runs the AI pass, which plans the path.
    l.step();
    PathFollow pf = a.getPathFollow();
    assertEquals(l.node("Door01"), pf.getNextDoor());
    Point3d seek = pf.getSeekPt().p;
    double r = a.getRadius();
    // Door01 lies on x = 5 and spans y 1.5 to 2.5. The seek point stays at least a radius from
    // each end, with 1e-6 slack for rounding.
    assertEquals(5.0, seek.x, 1e-9);
    assertTrue("seek " + seek, seek.y >= 1.5 + r - 1e-6 && seek.y <= 2.5 - r + 1e-6);
    List<Point3d> pts = route(l, a);
    // The seek point first, then the midpoint of the exit.
    assertEquals(2, pts.size());
    assertTrue(pts.get(1).epsilonEquals(EXIT_MID, 1e-9));
    // The distance to goal is the length of the polyline from the position through the seek point
    // to the exit midpoint.
    assertEquals(a.getPos().distance(seek) + seek.distance(EXIT_MID), GoalUtil.distToGoal(a), 1e-9);

    // clipped at 1 m without the seek point: one point, 1 m along the route
    List<Point3d> clipped = new ArrayList<>();
    pf.getSeekPoints(l.kb, a.getPos(), 1.0, false, true, clipped);
    assertEquals(1, clipped.size());
    assertEquals(1.0, a.getPos().distance(clipped.get(0)), 1e-9);
    clipped.clear();
    // Without the last flag, a limit that falls short of the seek point leaves nothing.
    pf.getSeekPoints(l.kb, a.getPos(), 1.0, false, false, clipped);
    assertTrue(clipped.isEmpty());

    IProgressNote note = a.getProgress(l.kb);
    // A note compared with itself shows no change, so it cannot count as progress.
    assertFalse(note.isMakingProgress(l.kb, a, note));
    double d = GoalUtil.distToGoal(a);
    boolean inRoom02 = false;
    // The time cap ends a stalled run instead of looping for ever.
    while (!a.isDone() && l.t < 40) {
      for (int i = 0; i < 20 && !a.isDone(); i++) l.step();
      if (a.isDone()) break;
      double next = GoalUtil.distToGoal(a);
      // Every 20 steps the distance to goal must fall by more than 5 cm.
      assertTrue(next + " after " + d, next < d - 0.05);
      d = next;
      IProgressNote now = a.getProgress(l.kb);
      assertTrue(now.isMakingProgress(l.kb, a, note));
      note = now;
      if (a.getOcc().curNode == l.node("Room02")) {
        inRoom02 = true;
        // Once in Room02 the exit is the next target, so the seek point lies on the exit line x =
        // 10 and the route is that single point.
        assertEquals(10.0, a.getPathFollow().getSeekPt().p.x, 1e-9);
        assertEquals(1, route(l, a).size());
      }
    }
    // Fails if no check ever caught the occupant in Room02 before it went out.
    assertTrue(inRoom02);
    // step() does not stop the pool as run() does, so it is stopped here.
    l.kb.getThreadPool().stopAndClearThreads();
  }

  /** With Door01, the only way out of Room00, closed there is no route: LostException. */
  @Test
  public void closedOnlyDoorGivesLostException() throws Exception {
    // The close_door event at time 0 runs during the start-up, before any planning.
    SimLoop l = loop(SimLoop.example() + "[events]\n0 close_door 1\n");
    for (OccAgent a : l.kb.getAgents()) {
      try {
        a.getPathFollow().planPath(l.kb, a);
        fail("planned through a closed door");
      } catch (LostException e) {
        // expected
      }
    }
    l.kb.getThreadPool().stopAndClearThreads();
  }

  /**
   * A room goal plans through the door and ends in Room02; the point goal after it seeks the
   * point itself and ends within its tolerance; the wait goals then end after their times
   * (absolute 12 s, the next multiple of 5 s, 1.5 s), and the wait-until-inside ends once the
   * occupant has walked back into Room00. An occupant that follows the first one through a GOTO
   * OCCUPANT plans to where that one is.
   */
  @Test
  public void roomPointAndWaitGoalsReachTheirTargets() throws Exception {
    Point3d pt = new Point3d(7.5, 3.0, 0);
    // The goals of profile 0 are indexed 0 to 6 in the order written. Occupant 1 follows occupant
    // 0 to within 0.6 m.
    SimLoop l = loop(example("0: GOTO ROOM 2; GOTO POINT (7.5, 3.0, 0) 0.3; WAIT_TIME 12; WAIT_INTERVAL 5; WAIT 1.5;"
        + " WAIT_UNTIL_INSIDE 0; GOTO EXIT nearest\n1: GOTO OCCUPANT 0 0.6\n",
        "0: occ0 Default 0 1.0 1.0 0.0 radius=0.2286\n1: occ1 Default 1 1.0 3.0 0.0 radius=0.2286\n"));
    OccAgent a = l.kb.getAgents().get(0);
    OccAgent b = l.kb.getAgents().get(1);
    l.step();
    assertEquals(l.node("Door01"), a.getPathFollow().getNextDoor());
    assertEquals(1, route(l, a).size());
    List<Point3d> follow = route(l, b);
    // The follower's route ends where occupant 0 stands.
    assertTrue(follow.get(follow.size() - 1).distance(a.getPos()) < 0.1);

    // ends[i] is the time at which goal i ended.
    double[] ends = new double[7];
    int ix = 0;
    boolean sawPoint = false;
    boolean bReached = false;
    while (!a.isDone() && l.t < 60) {
      l.step();
      if (!b.isDone()) {
        List<Point3d> bp = route(l, b);
        assertTrue(bp.get(bp.size() - 1).distance(a.getPos()) < 0.1);
      } else if (!bReached) {
        bReached = true;
        // A 0.05 m slack above the 0.6 m tolerance. A follower that ends without going out has no
        // exit door.
        assertTrue(b.getPos().distance(a.getPos()) <= 0.6 + 0.05);
        assertEquals(null, b.getExitDoor());
      }
      // While occupant 0 is moving on goal 1, its seek point must be the goal point itself.
      if (a.getGoalIx() == 1 && !a.isWaiting()) {
        sawPoint = true;
        TriPoint seek = a.getPathFollow().getSeekPt();
        assertTrue(seek.p.epsilonEquals(pt, 1e-9));
      }
      // This catches up when more than one goal ends in a step, and fills the slots still open
      // once the occupant is done.
      while (ix < a.getGoalIx() || (a.isDone() && ix < 7)) {
        ends[ix] = l.t;
        if (ix == 0) assertEquals(l.node("Room02"), a.getOcc().curNode);
        if (ix == 1) assertTrue(a.getPos().distance(pt) <= 0.3);
        if (ix == 5) assertEquals(l.node("Room00"), a.getOcc().curNode);
        ix++;
      }
    }
    l.kb.getThreadPool().stopAndClearThreads();
    assertTrue(sawPoint && bReached);
    assertTrue(a.isDone());
    // The point goal ends before the absolute wait at 12 s.
    assertTrue(ends[1] < 12);
    // Goals end on step boundaries, so the tolerance is one dt. 15 is the first multiple of 5
    // after 12, and 16.5 is 15 + 1.5.
    assertEquals(12.0, ends[2], l.dt + 1e-6);
    assertEquals(15.0, ends[3], l.dt + 1e-6);
    assertEquals(16.5, ends[4], l.dt + 1e-6);
    // Walking back into Room00 takes more than 2 s after the last wait.
    assertTrue(ends[5] > 16.5 + 2);
    assertEquals(l.node("Exit03"), a.getExitDoor());
  }

  /**
   * Two rooms joined by a south and a north door, and an exit out of Room1. The occupant at
   * (2, 1) takes the nearer south door, unless that one is against its one-way direction, closed,
   * or has a queue of occupants ahead.
   */
  private static String twoDoors(String doorS, String doorN, String extraOccs, String events) {
    // Room0 spans x 0 to 4 and y 0 to 4. DoorS spans y 0.5 to 1.5 and DoorN y 2.5 to 3.5, both on
    // x = 4. Room1 spans x 4 to 8, and the exit runs along x = 8. doorS and doorN are the last
    // field of each door line.
    return "[version]\n6\n[param]\ndt_init 0.025\n[nodes]\n0: Room0\n1: DoorS\n2: DoorN\n3: Room1\n4: Exit\n"
        + "[doors]\n1: 1 1.0 0 3 Infinity " + doorS + "\n2: 2 1.0 0 3 Infinity " + doorN + "\n4: 4 4.0 3 - Infinity\n"
        + "[verts]\n0: 0 0 0\n1: 4 0 0\n2: 4 0.5 0\n3: 4 1.5 0\n4: 4 2.5 0\n5: 4 3.5 0\n6: 4 4 0\n7: 0 4 0\n"
        + "8: 8 0 0\n9: 8 4 0\n"
        + "[navmesh]\n0: 0 open 0 1 2\n1: 0 open 0 2 3\n2: 0 open 0 3 4\n3: 0 open 0 4 5\n4: 0 open 0 5 6\n"
        + "5: 0 open 0 6 7\n6: 3 open 8 9 6\n7: 3 open 8 6 5\n8: 3 open 8 5 4\n9: 3 open 8 4 3\n10: 3 open 8 3 2\n"
        + "11: 3 open 8 2 1\n"
        + "[edges]\ndoor 1 2 3\ndoor 2 4 5\nexit_door 4 8 9\nboundary 0 1\nboundary 1 2\nboundary 3 4\n"
        + "boundary 5 6\nboundary 6 7\nboundary 7 0\nboundary 1 8\nboundary 9 6\n"
        + "[profiles]\n0: GOTO EXIT nearest\n[occupants]\n0: me Default 0 2.0 1.0 0.0 radius=0.2286\n" + extraOccs
        + events;
  }

  @Test
  public void routeChoiceFollowsDoorRules() throws Exception {
    // Three occupants between "me" and DoorS.
    String queue = "1: q1 Default 0 3.5 1.0 0.0 radius=0.2286\n2: q2 Default 0 3.0 1.0 0.0 radius=0.2286\n"
        + "3: q3 Default 0 3.5 0.5 0.0 radius=0.2286\n";
    // Each case gives the DoorS field, the DoorN field, the extra occupants, the events and the
    // door expected.
    String[][] cases = { { "-", "-", "", "", "DoorS" }, { "dir-", "-", "", "", "DoorN" },
        { "dir+", "-", "", "", "DoorS" }, { "-", "-", "", "[events]\n0 close_door 1\n", "DoorN" },
        { "-", "-", queue, "", "DoorN" } };
    for (String[] c : cases) {
      SimLoop l = loop(twoDoors(c[0], c[1], c[2], c[3]));
      OccAgent me = l.kb.getAgents().get(0);
      PathFollow pf = me.getPathFollow();
      // Queues are refreshed before planning, as step() does. Without that, the first plan would
      // see no queue.
      l.kb.getPathEstimates().updateDoorQueues();
      pf.planPath(l.kb, me);
      if (!c[2].isEmpty()) {
        // the queue forms once the others have planned
        assertEquals(l.node("DoorS"), pf.getNextDoor());
        // After one step the others have planned through DoorS, and the refresh counts them.
        l.step();
        l.kb.getPathEstimates().updateDoorQueues();
        // The three are all nearer the DoorS midpoint (4, 1) than "me".
        assertEquals(3, l.kb.getPathEstimates().getQueueAhead(l.node("DoorS"), me.getPos().distance(new Point3d(4, 1, 0))));
        pf.planPath(l.kb, me);
      }
      assertEquals("case " + String.join("|", c), l.node(c[4]), pf.getNextDoor());
      Point3d seek = pf.getSeekPt().p;
      assertEquals(4.0, seek.x, 1e-9);
      // The seek point must lie inside one of the two openings.
      assertFalse(seek.y < 0.5 || (seek.y > 1.5 && seek.y < 2.5) || seek.y > 3.5);
      l.kb.getThreadPool().stopAndClearThreads();
    }
  }

  /**
   * In an L-shaped room the exit cannot be seen from the far arm: the seek point is the inner
   * corner, kept a radius off the walls, and the route goes on from there to the exit.
   */
  @Test
  public void seekPointRoundsTheCornerOfAnLShapedRoom() throws Exception {
    // The lower arm spans x 0 to 4 and y 0 to 2, and the upper arm x 2 to 4 and y 2 to 6. The exit
    // lies along y = 6, and (2, 2) is the inner corner. The occupant starts at the far end of the
    // lower arm.
    String l = "[version]\n6\n[param]\ndt_init 0.025\n[nodes]\n0: Room\n1: Exit\n[doors]\n1: 1 2.0 0 - Infinity\n"
        + "[verts]\n0: 0 0 0\n1: 2 0 0\n2: 4 0 0\n3: 4 2 0\n4: 2 2 0\n5: 0 2 0\n6: 4 4 0\n7: 2 4 0\n8: 4 6 0\n9: 2 6 0\n"
        + "[navmesh]\n0: 0 open 0 1 4\n1: 0 open 0 4 5\n2: 0 open 1 2 3\n3: 0 open 1 3 4\n4: 0 open 4 3 6\n"
        + "5: 0 open 4 6 7\n6: 0 open 7 6 8\n7: 0 open 7 8 9\n"
        + "[edges]\nexit_door 1 9 8\nboundary 0 1\nboundary 1 2\nboundary 2 3\nboundary 3 6\nboundary 6 8\n"
        + "boundary 9 7\nboundary 7 4\nboundary 4 5\nboundary 5 0\n"
        + "[profiles]\n0: GOTO EXIT nearest\n[occupants]\n0: me Default 0 0.5 1.0 0.0 radius=0.2286\n";
    SimLoop loop = loop(l);
    OccAgent a = loop.kb.getAgents().get(0);
    loop.step();
    Point3d corner = new Point3d(2, 2, 0);
    Point3d seek = a.getPathFollow().getSeekPt().p;
    // The seek point is within a radius of the corner but pushed more than 0.1 m off it.
    assertTrue("seek " + seek, seek.distance(corner) <= a.getRadius() + 1e-6 && seek.distance(corner) > 0.1);
    // The seek point lies in the square x 2 to 4, y 0 to 2, where the two arms meet.
    assertTrue(seek.x >= 2 - 1e-9 && seek.y <= 2 + 1e-9);
    List<Point3d> pts = route(loop, a);
    assertEquals(6.0, pts.get(pts.size() - 1).y, 1e-9);
    // run() stops the thread pool itself.
    loop.run(30);
    assertTrue(a.isDone());
    assertEquals(loop.node("Exit"), a.getExitDoor());
  }
}
