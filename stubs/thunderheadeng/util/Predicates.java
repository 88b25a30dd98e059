// Stand-in for the predicate combinators, written from their callers in this project.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** Predicate helpers; the results are Serializable when their parts are. */
public final class Predicates {
  private Predicates() {
  }

  /** Always false. */
  public static <T> Predicate<T> alwaysFalse() {
    return Filters.rejectAll();
  }

  /** a ∧ b. */
  public static <T> Predicate<T> and(Predicate<T> a, Predicate<T> b) {
    return (Predicate<T> & Serializable) t -> a.test(t) && b.test(t);
  }
}
