/*
 * Checks OccStats bookkeeping on three bare occupants after kb.init: per-agent active and slow
 * time built from recorded steps, and exit-time statistics taken over only the agents that exited.
 */
package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.data2.Occupant;

import org.junit.Test;

public class OccStatsTest {
  /**
   * Slow spells add up into the total, the longest unbroken one is kept, and exit statistics
   * count only the agents that exited.
   */
  @Test
  public void slowSpellsAndExitStats() throws Exception {
    KB kb = new KB(new Param());
    for (int i = 0; i < 3; i++) kb.addOcc(new Occupant());
    kb.init();
    OccStats s = kb.getOccStats();
    OccStats.QuantityStats none = s.getExitTimeStats(kb);
    assertTrue(Double.isNaN(none.min) && Double.isNaN(none.avg));

    OccAgent a = kb.getOccs().get(0), b = kb.getOccs().get(1), c = kb.getOccs().get(2);
    // Six slow steps of 0.5 s give 3 s of slow time out of 4 s active; the longest unbroken run is
    // three steps, or 1.5 s.
    boolean[] slow = { true, true, false, true, true, true, false, true };
    for (boolean x : slow) s.recordStep(a, 0.5, x);
    s.recordExit(a, 4);
    s.recordStep(b, 0.5, false);
    s.recordExit(b, 2);
    s.recordStep(c, 0.5, true);
    assertEquals(4, s.getActiveTime(a), 1e-12);
    assertEquals(3, s.getSlowTimeTotal(a), 1e-12);
    assertEquals(1.5, s.getSlowTimeMc(a), 1e-12);
    assertEquals(0, s.getSlowTimeTotal(b), 0);
    assertTrue(Double.isNaN(s.getExitTime(c)));

    // Exit times 4 and 2 give a mean of 3 and a standard deviation of 1; c never exits and is left
    // out.
    assertEquals(1, s.getExitTimeStats(kb).stddev, 1e-12);
  }
}
