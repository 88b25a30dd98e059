package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.ai.IGoal;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Places occupants on the finished mesh. The caller fills in the occupant's parameters after
 * {@link #add}; {@link #finish} then commits every added occupant to the KB.
 */
public class OccAdder {
  private final Mesh d_mesh;
  private final List<Occupant> d_occs = new ArrayList<>();

  public OccAdder(Mesh mesh) {
    d_mesh = mesh;
  }

  /**
   * Makes an occupant with default fields at pos.
   * @param oid the occupant's name
   * @param ntype the occupant type (unused)
   * @param goals the goal list; it may be shared and is never mutated
   * @return the occupant, or null if pos is not on the mesh
   */
  public Occupant add(String oid, String ntype, List<IGoal> goals, Point3d pos) {
    Tri tri = d_mesh.getTri(pos);
    if (tri == null) return null;
    Occupant occ = new Occupant();
    occ.name = oid;
    // The id is the index in this adder's list: 0-based and dense in add order. A rejected
    // position takes no id.
    occ.id = d_occs.size();
    occ.goal = goals;
    // Copied, so later changes to the caller's point do not move the occupant.
    occ.loc = new Point3d(pos);
    occ.tri = tri;
    occ.curNode = tri.node;
    d_occs.add(occ);
    return occ;
  }

  /**
   * Commits every added occupant to the KB.
   */
  public void finish(KB kb) {
    // Committed in add order, which KB.init keeps for the agents.
    for (Occupant occ : d_occs) {
      kb.addOcc(occ);
    }
  }
}
