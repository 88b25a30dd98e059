// Stand-in for the predicate factory, written from its callers in this project.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Serializable predicates. acceptAll() and rejectAll() are enum singletons, so they come back as
 * the same instances after a snapshot is restored. Listed items are matched by identity.
 */
public final class Filters {
  private Filters() {
  }

  private enum Const implements Predicate<Object> {
    ACCEPT_ALL(true), REJECT_ALL(false);

    private final boolean d_value;

    Const(boolean value) {
      d_value = value;
    }

    @Override
    public boolean test(Object t) {
      return d_value;
    }
  }

  /** Always true; always the same instance. */
  @SuppressWarnings("unchecked")
  public static <T> Predicate<T> acceptAll() {
    return (Predicate<T>) (Predicate<?>) Const.ACCEPT_ALL;
  }

  /** Always false. */
  @SuppressWarnings("unchecked")
  public static <T> Predicate<T> rejectAll() {
    return (Predicate<T>) (Predicate<?>) Const.REJECT_ALL;
  }

  /** False for the listed objects (identity), true for everything else; the items are copied. */
  @SafeVarargs
  public static <T> Predicate<T> reject(T... items) {
    Object[] listed = items.clone();
    return (Predicate<T> & Serializable) t -> !isListed(listed, t);
  }

  /** True only for the listed objects (identity); the items are copied. */
  public static <T> Predicate<T> accept(Collection<? extends T> items) {
    Object[] listed = items.toArray();
    return (Predicate<T> & Serializable) t -> isListed(listed, t);
  }

  /** a ∨ b. Serializable if both parts are. */
  public static <T> Predicate<T> or(Predicate<T> a, Predicate<T> b) {
    return (Predicate<T> & Serializable) t -> a.test(t) || b.test(t);
  }

  /** True if p is the acceptAll() instance. */
  public static boolean alwaysTrue(Predicate<?> p) {
    return p == Const.ACCEPT_ALL;
  }

  private static boolean isListed(Object[] listed, Object t) {
    for (Object o: listed) {
      if (o == t) return true;
    }
    return false;
  }
}
