// Stand-in for the predicate combinators, written from their callers in this project.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** Predicate helpers; the results are Serializable when their parts are. */
public final class Predicates {
  private Predicates() {
  }

  private static final class And<T> implements Predicate<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Predicate<T> d_a;
    private final Predicate<T> d_b;

    And(Predicate<T> a, Predicate<T> b) {
      d_a = a;
      d_b = b;
    }

    @Override
    public boolean test(T t) {
      return d_a.test(t) && d_b.test(t);
    }
  }

  /** Always false. */
  public static <T> Predicate<T> alwaysFalse() {
    return Filters.rejectAll();
  }

  /** a ∧ b. */
  public static <T> Predicate<T> and(Predicate<T> a, Predicate<T> b) {
    return new And<>(a, b);
  }
}
