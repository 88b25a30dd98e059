// Stand-in for the search containment result, written from its callers in this project.
package thunderheadeng.geometry.search;

/** How a searched item relates to a test region. */
public enum Containment {
  INSIDE, PARTIAL, OUTSIDE
}
