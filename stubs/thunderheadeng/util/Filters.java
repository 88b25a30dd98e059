// Stand-in for the predicate factory, written from its callers in this project.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Arrays;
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

  /** True for the listed objects (by identity) when accept is set; the opposite otherwise. */
  private static final class Listed<T> implements Predicate<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] d_items;
    private final boolean d_accept;

    Listed(Object[] items, boolean accept) {
      d_items = items;
      d_accept = accept;
    }

    @Override
    public boolean test(T t) {
      for (Object o: d_items) {
        if (o == t) return d_accept;
      }
      return !d_accept;
    }
  }

  private static final class Or<T> implements Predicate<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Predicate<T> d_a;
    private final Predicate<T> d_b;

    Or(Predicate<T> a, Predicate<T> b) {
      d_a = a;
      d_b = b;
    }

    @Override
    public boolean test(T t) {
      return d_a.test(t) || d_b.test(t);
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

  /** False for the listed objects (identity), true for everything else. */
  @SafeVarargs
  public static <T> Predicate<T> reject(T... items) {
    return new Listed<>(Arrays.copyOf(items, items.length, Object[].class), false);
  }

  /** True only for the listed objects (identity); the items are copied. */
  public static <T> Predicate<T> accept(Collection<? extends T> items) {
    return new Listed<>(items.toArray(), true);
  }

  /** a ∨ b. Serializable if both parts are. */
  public static <T> Predicate<T> or(Predicate<T> a, Predicate<T> b) {
    return new Or<>(a, b);
  }

  /** True if p is the acceptAll() instance. */
  public static boolean alwaysTrue(Predicate<?> p) {
    return p == Const.ACCEPT_ALL;
  }
}
