/*
 * Checks the arithmetic of OccPriority values and how its comparators rank two agents,
 * CycleBreaker's marking of agents that block each other in a ring, and the pan sweep a
 * CameraAgent gives a security camera. Inputs are built directly; the cycle test plants each
 * agent's last steer by reflection.
 */
package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inferno.data2.Camera;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.sim.steering.Steer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.vecmath.Vector3d;

import org.junit.Test;

import thunderheadeng.util.Filters;

/**
 * The priority rules, the cycle breaker and the camera sweep.
 */
public class RulesTest {

  @Test
  public void priorityStepsAreExactAndTheOtherOutranksOnPositive() {
    // A fixed seed repeats the same thousand priorities on every run.
    Random r = new Random(7);
    for (int i = 0; i < 1000; i++) {
      double p = OccPriority.init(r.nextInt(4), r.nextDouble());
      // Exact equality: lowering then raising must return the very same double.
      assertTrue(OccPriority.raise(OccPriority.lower(p)) == p);
      assertTrue(OccPriority.isLocallyHighest(p));
      assertFalse(OccPriority.isLocallyHighest(OccPriority.lower(p)));
    }
    double lo = OccPriority.init(0, 0.9);
    double hi = OccPriority.init(1, 0.1);
    OccAgent a = new OccAgent(new Occupant());
    OccAgent b = new OccAgent(new Occupant());
    // Positive means b ranks first: with no filter accepting the other, b's level 1 beats a's
    // level 0 despite a's larger fraction.
    assertTrue(OccPriority.compare(a, lo, Filters.rejectAll(), b, hi, Filters.rejectAll()) > 0);
    // Once a's filter accepts b, the sign turns negative though b keeps the higher level.
    assertTrue(OccPriority.compare(a, lo, Filters.accept(Arrays.asList(b)), b, hi, Filters.rejectAll()) < 0);
    assertTrue(OccPriority.compare(a, hi, Filters.accept(Arrays.asList(b)), b, lo, Filters.accept(Arrays.asList(a))) < 0);
    assertEquals(0, OccPriority.compare(a, lo, null, b, lo, null));
    // Same level, fractions 0.2 and 0.3: compareStrict still orders them, while compareLevels
    // calls them equal.
    assertTrue(OccPriority.compareStrict(OccPriority.init(0, 0.2), OccPriority.init(0, 0.3)) > 0);
    assertEquals(0, OccPriority.compareLevels(OccPriority.init(0, 0.2), OccPriority.init(0, 0.3)));
    assertTrue(OccPriority.compareLevels(lo, hi) > 0);
  }

  /**
   * Builds a standing agent whose private last steer carries its priority and a one-slot array
   * naming its blocker.
   */
  private static OccAgent standingBlockedBy(double priority, OccAgent[] hit) throws Exception {
    Occupant o = new Occupant();
    o.priority = priority;
    OccAgent a = new OccAgent(o);
    Field f = OccAgent.class.getDeclaredField("d_lastSteer");
    f.setAccessible(true);
    f.set(a, new Steer(null, new Vector3d(), new Vector3d(1, 0, 0), priority, 1, Filters.acceptAll(), hit));
    return a;
  }

  /** Three standing agents each blocked by the next: the highest-ranked of the ring is marked. */
  @Test
  public void cycleBreakerMarksTheTopAgentOfEachBlockingRing() throws Exception {
    OccAgent[] hitA = { null }, hitB = { null }, hitC = { null };
    OccAgent a = standingBlockedBy(2.5, hitA);
    OccAgent b = standingBlockedBy(4.2, hitB);
    OccAgent c = standingBlockedBy(3.1, hitC);
    // d is blocked by a but sits outside the ring, so its top priority of 9.0 must not earn it the
    // mark.
    OccAgent d = standingBlockedBy(9.0, new OccAgent[] { a });
    hitA[0] = b;
    hitB[0] = c;
    hitC[0] = a;
    d.getOcc().persistTime = 2.5;
    KB kb = new KB(new Param());
    CycleBreaker.resolve(kb, 0.025, Arrays.asList(d, a, b, c));
    // Of the ring's 2.5, 4.2 and 3.1, b's 4.2 is the highest, so b alone is marked.
    assertTrue(kb.isCycleBreaker(b));
    assertFalse(kb.isCycleBreaker(a) || kb.isCycleBreaker(c) || kb.isCycleBreaker(d));
    // Opening the ring must make the next resolve drop b's mark.
    hitC[0] = null;
    CycleBreaker.resolve(kb, 0.025, Arrays.asList(d, a, b, c));
    assertFalse(kb.isCycleBreaker(b));
    assertEquals(2.5, CycleBreaker.getUpdateInterval(Arrays.asList(a, d)), 0);
  }

  /** A security camera pans between its limits at its speed, turning back at each end. */
  @Test
  public void securityCameraSweepsItsPanRange() {
    Camera cam = new Camera(0);
    cam.set(Camera.PROP_SECURITY, Boolean.TRUE);
    cam.set(Camera.PROP_UP, new Vector3d(0, 0, 1));
    cam.set(Camera.PROP_PTZ_ORIENT, new Vector3d(1, 0, 0));
    cam.set(Camera.PROP_PAN_INFO, new Camera.PTZSpec(-30, 30, 10));
    CameraAgent agent = new CameraAgent(cam);
    Param p = new Param();
    agent.init(null, p);
    double maxAngle = 0;
    // Speed 10 at a step of 0.1 turns 1 degree per step, so from 0 the camera meets the +30 limit
    // on step index 29.
    for (int i = 0; i < 100; i++) {
      agent.preMove(null, p, 0.1);
      agent.update(null, p, 0.1);
      Vector3d v = (Vector3d) cam.get(Camera.PROP_PTZ_ORIENT);
      maxAngle = Math.max(maxAngle, Math.toDegrees(Math.atan2(v.y, v.x)));
      if (i == 29) assertEquals(30, Math.toDegrees(Math.atan2(v.y, v.x)), 1e-6);
    }
    assertEquals(30, maxAngle, 1e-6);
    Vector3d v = (Vector3d) cam.get(Camera.PROP_PTZ_ORIENT);
    assertEquals(-22, Math.toDegrees(Math.atan2(v.y, v.x)), 1e-6);
  }
}
