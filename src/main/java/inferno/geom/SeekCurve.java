package inferno.geom;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

/**
 * A path curve from the agent (t = 0) to its seek point (t = 1), with the wall slider and path
 * filter used while following it.
 */
public class SeekCurve implements Serializable {
  private static final long serialVersionUID = 1L;
  public final IParametric3D curve;
  public final WallSlider wallSlider;
  public final Predicate<PathChange> transientPathFilter;

  /**
   * All three parts are stored as given; the same filter is meant for the slider and for path
   * changes.
   */
  public SeekCurve(IParametric3D curve, WallSlider wallSlider, Predicate<PathChange> transientPathFilter) {
    this.curve = curve;
    this.wallSlider = wallSlider;
    this.transientPathFilter = transientPathFilter;
  }
}
