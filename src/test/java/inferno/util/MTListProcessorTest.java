package inferno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The list processor that Engine's loop runs the agents and nodes through.
 */
public class MTListProcessorTest {

  /**
   * An item that throws, on a pool worker (item 0) or on the calling thread (item 99), fails the
   * call without hanging it, and the same workers then process the whole list once.
   */
  @Test(timeout = 5000)
  public void anItemThatThrowsFailsTheCallAndLeavesThePoolWorking() {
    MTListProcessorPool pool = new MTListProcessorPool();
    // Three workers and a STATIC schedule; the same object and pool are reused for every call
    // below.
    MTListProcessor<Integer> mtlp = new MTListProcessor<Integer>(3, MTListProcessor.Schedule.STATIC, pool);
    List<Integer> items = new ArrayList<Integer>();
    // The items are 0 to 99, so a full pass sums to 99 · 100 / 2 = 4950.
    for (int i = 0; i < 100; i++) items.add(i);
    mtlp.setList(items);
    for (int bad : new int[] { 0, 99 }) {
      try {
        mtlp.process((t, threadId, index) -> {
          if (t == bad) throw new IllegalStateException("item " + t);
        });
        // Reached only if process returned without throwing.
        fail("item " + bad + " threw nothing");
      } catch (IllegalStateException e) {
        // The exception must arrive as the same type with its own message; any other type escapes
        // this catch and fails the test.
        assertEquals("item " + bad, e.getMessage());
      }
      AtomicInteger sum = new AtomicInteger();
      mtlp.process((t, threadId, index) -> sum.addAndGet(t));
      // A lower sum means items were skipped after the failure; a higher one means some ran twice.
      assertEquals(4950, sum.get());
    }
    pool.stopAndClearThreads();
  }
}
