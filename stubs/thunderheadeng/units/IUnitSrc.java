// Stand-in for the unit source type, written from its callers in this project.
package thunderheadeng.units;

import javax.measure.unit.Unit;

/** Tells which unit the model's lengths are in. */
public interface IUnitSrc {
  Unit<?> getLengthUnit();
}
