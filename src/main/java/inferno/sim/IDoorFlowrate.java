package inferno.sim;

import java.io.Serializable;

/**
 * The flow rate limit of a door, in persons per second per metre of door width.
 */
public interface IDoorFlowrate extends Serializable {

  /** No flow limit. */
  static final IDoorFlowrate UNLIMITED = new Fixed(Double.POSITIVE_INFINITY);

  /**
   * The specific flow in persons/(s m); +Infinity means no limit.
   */
  double getRate();

  default boolean isUnlimited() {
    // Exact comparison: only a rate of exactly +Infinity, as in UNLIMITED, counts as unlimited. A
    // very large finite rate still limits.
    return getRate() == Double.POSITIVE_INFINITY;
  }

  /**
   * A fixed flow rate.
   */
  public static class Fixed implements IDoorFlowrate {
    private static final long serialVersionUID = 1L;
    private final double d_rate;

    public Fixed(double rate) {
      d_rate = rate;
    }

    @Override
    public double getRate() {
      return d_rate;
    }
  }
}
