// Stand-in for the search test region, written from its callers in this project.
package thunderheadeng.geometry.search;

import thunderheadeng.geometry.AABox;

/** A region a spatial search is run against. */
public interface ITest {
  /**
   * Classifies the box {@code bounds} against this region: INSIDE if it lies wholly in the region,
   * OUTSIDE if it does not meet it, PARTIAL otherwise. A point can be tested as a zero-size box.
   */
  Containment test(AABox bounds);
}
