// Stand-in for the search result sink, written from its callers in this project.
package thunderheadeng.geometry.search;

/** Receives each candidate a spatial search finds. */
@FunctionalInterface
public interface IResult<T> {
  void mark(T item, Containment c);
}
