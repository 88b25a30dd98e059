// Stand-in for the fixed unit source, written from its callers in this project.
package thunderheadeng.units;

import javax.measure.unit.Unit;

/** A unit source for one fixed length unit; MeshBuilder converts nothing, so the unit is not kept. */
public class ConstantUnitSrc implements IUnitSrc {
  public ConstantUnitSrc(Unit<?> unit) {
  }
}
