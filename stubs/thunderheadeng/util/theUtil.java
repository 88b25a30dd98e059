// Stand-in for the general helpers, written from their callers in this project.
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;

/** Tolerance comparisons (eps is a signed threshold) and collection helpers. */
public final class theUtil {
  private theUtil() {
  }

  /** a ≤ b + eps. */
  public static boolean le(double a, double b, double eps) {
    return a <= b + eps;
  }

  /** a < b − eps. */
  public static boolean lt(double a, double b, double eps) {
    return a < b - eps;
  }

  /** a ≥ b − eps. */
  public static boolean ge(double a, double b, double eps) {
    return a >= b - eps;
  }

  /** |a − b| ≤ eps; equal infinities are equal. */
  public static boolean eq(double a, double b, double eps) {
    return a == b || Math.abs(a - b) <= eps;
  }

  /** x ≤ eps. */
  public static boolean le0(double x, double eps) {
    return x <= eps;
  }

  /** x ≥ −eps. */
  public static boolean ge0(double x, double eps) {
    return x >= -eps;
  }

  /** x < −eps. */
  public static boolean lt0(double x, double eps) {
    return x < -eps;
  }

  /** x > eps. */
  public static boolean gt0(double x, double eps) {
    return x > eps;
  }

  /** |x| ≤ eps. */
  public static boolean eq0(double x, double eps) {
    return Math.abs(x) <= eps;
  }

  /** 0 if |a − b| ≤ eps, otherwise the sign of a − b. */
  public static int compare(double a, double b, double eps) {
    if (eq(a, b, eps)) return 0;
    return a < b ? -1 : 1;
  }

  /** a + (b − a)·t. */
  public static double lerp(double a, double b, double t) {
    return a + (b - a) * t;
  }

  /** The values unboxed into a new array. */
  public static double[] toDoubleArray(Collection<? extends Number> list) {
    double[] r = new double[list.size()];
    int i = 0;
    for (Number n: list) r[i++] = n.doubleValue();
    return r;
  }

  /** A seed drawn from r. */
  public static long randomSeed(Random r) {
    return r.nextLong();
  }

  /** f applied to each element, in a new list. */
  public static <T, R> List<R> map(Collection<? extends T> c, Function<? super T, ? extends R> f) {
    List<R> r = new ArrayList<>(c.size());
    for (T t: c) r.add(f.apply(t));
    return r;
  }

  /** The accepted elements, in order, in a new collection. */
  public static <T> Collection<T> filter(Collection<T> c, Predicate<? super T> p) {
    List<T> r = new ArrayList<>();
    for (T t: c) {
      if (p.test(t)) r.add(t);
    }
    return r;
  }

  /** The elements in a new array of the given component type. */
  @SuppressWarnings("unchecked")
  public static <T> T[] toArray(Collection<? extends T> c, Class<?> componentType) {
    return c.toArray((T[]) Array.newInstance(componentType, c.size()));
  }
}
