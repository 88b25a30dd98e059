package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Engine's controls that work without the licence: pause, resume and cancel, queued ops and the
 * timed callback. The engine-thread side of the loop (processOpQueue, checkPause,
 * checkTimedCallback, updateTime) is private and is called here (SimLoop.call) as runSingleThread
 * calls it.
 */
public class EngineControlTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** An op that counts its runs. */
  private static class Count implements EngineOp {
    /**
     * An op that counts its runs.
     */
    private static final long serialVersionUID = 1L;
    final AtomicInteger n = new AtomicInteger();

    @Override
    public void run(Engine engine) {
      n.incrementAndGet();
    }
  }

  @Test
  public void pausesNestAndCancelReleasesOneLevel() throws Exception {
    Engine e = new SimLoop(SimLoop.example(), tmp.newFolder()).engine;
    // With nothing cancelled, checkCancel returns quietly.
    e.checkCancel();
    e.pause();
    e.pause();
    e.resume();
    // Pauses nest, so two pauses and one resume leave the engine paused.
    assertTrue(e.isPaused());
    // One pause level is left, and cancel releases it, so checkCancel then throws.
    e.cancel();
    assertFalse(e.isPaused());
    try {
      e.checkCancel();
      fail();
    } catch (Exception ex) {
      assertEquals("CanceledException", ex.getClass().getSimpleName());
    }
    // A cancel does not mark the run finished.
    assertFalse(e.isFinished());
  }

  /**
   * A queued op waits for the engine thread and runs once. While paused, the engine thread keeps
   * running the ops it is given, and a blocking pause returns once it has stopped.
   */
  @Test
  public void queuedOpsRunOnTheEngineThreadAlsoWhilePaused() throws Exception {
    SimLoop loop = new SimLoop(SimLoop.example(), tmp.newFolder());
    Engine e = loop.engine;
    Count op = new Count();
    e.pushOp(op);
    assertEquals(0, op.n.get());
    SimLoop.call(e, "processOpQueue");
    // The queue is empty by the second call, so the op runs once.
    SimLoop.call(e, "processOpQueue");
    assertEquals(1, op.n.get());

    e.pushOp(new EngineOp.SetDoorClosed(loop.node("Door01"), inferno.data2.ITimeEstimate.FOREVER));
    PrintStream out = new PrintStream(new ByteArrayOutputStream());
    Thread engineThread = new Thread(() -> {
      try {
        // checkPause blocks while paused, so this thread stays inside it until the last resume.
        SimLoop.call(e, "checkPause", out);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    });
    e.pause();
    engineThread.start();
    e.pause(true); // returns once the engine thread waits in checkPause
    Count waited = new Count();
    e.pushOp(waited, true); // run by the paused engine thread
    assertEquals(1, waited.n.get());
    // The door op queued before the pause has also been run by the paused engine thread.
    assertTrue(loop.node("Door01").isClosed());
    e.resume();
    // Both pauses are counted, so one resume leaves the thread waiting.
    assertTrue(engineThread.isAlive());
    e.resume();
    // Joining with a time limit makes a thread that stays stuck fail the assert instead of hanging
    // the test.
    engineThread.join(5000);
    assertFalse(engineThread.isAlive());
  }

  /** The timed callback fires when sim time has advanced by its interval, then restarts. */
  @Test
  public void timedCallbackFiresEveryInterval() throws Exception {
    Engine e = new SimLoop(SimLoop.example(), tmp.newFolder()).engine;
    AtomicInteger n = new AtomicInteger();
    e.setTimedCallback(2.0, n::incrementAndGet);
    SimLoop.call(e, "checkTimedCallback");
    e.scheduleCallbackNotification();
    assertEquals(0, n.get());
    for (int i = 0; i < 16; i++) {
      // BigDecimal steps keep the time exact, so it lands on 2.0 after step 7 and on 4.0 after
      // step 15, the two firings.
      SimLoop.call(e, "updateTime", BigDecimal.valueOf(0.25));
      SimLoop.call(e, "checkTimedCallback");
      assertEquals(i < 7 ? 0 : i < 15 ? 1 : 2, n.get());
    }
    assertEquals(4.0, e.getKB().getCurrentSimTime(), 0);
  }
}
