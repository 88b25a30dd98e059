package inferno.geom;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import thunderheadeng.geometry.nmt.Face;

/**
 * The Voronoi density field of a node: each occupant's cell, as a plan polygon at z = 0.
 */
public class VorDensityField implements Serializable {
  private static final long serialVersionUID = 1L;

  /** How the field is drawn. */
  public static enum Interpolation {
    /** Each cell in one colour. */
    FLAT,
    /** Interpolated between the occupants. */
    LINEAR
  }

  public static final VorDensityField.Interpolation DEF_INTERP = Interpolation.FLAT;

  /** Each occupant in the node, mapped to its Voronoi cell. */
  public final Map<OccAgent, Face> d_occAreas = new HashMap<>();

  public VorDensityField() { }

  /** Recomputes the cells of the occupants in node. */
  public void update(KB kb, ANode node) {
    // GAP #7
    throw new UnsupportedOperationException();
  }
}
