// Stand-in for the fixed unit source, written from its callers in this project.
package thunderheadeng.units;

import java.io.Serializable;

import javax.measure.unit.Unit;

/** A unit source that always reports the same length unit. */
public class ConstantUnitSrc implements IUnitSrc, Serializable {
  private static final long serialVersionUID = 1L;

  private final Unit<?> d_unit;

  public ConstantUnitSrc(Unit<?> unit) {
    d_unit = unit;
  }

  @Override
  public Unit<?> getLengthUnit() {
    return d_unit;
  }
}
