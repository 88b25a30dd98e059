// Stand-in for the fixed unit source, written from its callers in this project.
package thunderheadeng.units;

import javax.measure.unit.Unit;

/** A unit source for one fixed length unit. */
public class ConstantUnitSrc implements IUnitSrc {
  public ConstantUnitSrc(Unit<?> unit) {
  }
}
