package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.ITimeEstimate;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An operation run on the engine thread, between steps, while the path-estimate workers are
 * paused. The monitor of an op is used by Engine.pushOp(op, true) and must not be used for
 * anything else.
 */
public interface EngineOp extends Serializable {

  void run(Engine engine);

  /**
   * Makes the blockage's triangles impassable until it is removed.
   */
  public static class AddBlockage implements EngineOp {
    private static final long serialVersionUID = 1L;
    private final Blockage d_blockage;

    public AddBlockage(Blockage b) {
      d_blockage = b;
    }

    @Override
    public void run(Engine engine) {
      setBlocked(engine, d_blockage, true);
    }
  }

  /**
   * Undoes {@link AddBlockage}.
   */
  public static class RemoveBlockage implements EngineOp {
    private static final long serialVersionUID = 1L;
    private final Blockage d_blockage;

    public RemoveBlockage(Blockage b) {
      d_blockage = b;
    }

    @Override
    public void run(Engine engine) {
      setBlocked(engine, d_blockage, false);
    }
  }

  /**
   * Marks the blockage's triangles (mesh indices) blocked or free.
   */
  private static void setBlocked(Engine engine, Blockage b, boolean blocked) {
    Tri[] tris = engine.getKB().getMesh().getTris();
    for (int id : b.getTriIds()) {
      // Blockage ids are indices into the mesh's triangle array.
      tris[id].blocked = blocked;
    }
  }

  /**
   * Closes a door until the given estimate, for good with ITimeEstimate.FOREVER, or opens it when
   * the estimate is null.
   */
  public static class SetDoorClosed implements EngineOp {
    private static final long serialVersionUID = 1L;
    private final ANode d_door;
    private final ITimeEstimate d_closedUntil;

    public SetDoorClosed(ANode door, ITimeEstimate closedUntil) {
      d_door = door;
      d_closedUntil = closedUntil;
    }

    @Override
    public void run(Engine engine) {
      // A null estimate opens the door.
      d_door.setClosedUntil(d_closedUntil);
    }
  }

  /**
   * Sets the speed modifier of every listed triangle.
   */
  public static class SetSpeedModifier implements EngineOp {
    private static final long serialVersionUID = 1L;
    private final List<Tri> d_tris;
    private final SpeedModifier d_modifier;

    public SetSpeedModifier(List<Tri> tris, SpeedModifier sm) {
      d_tris = tris;
      d_modifier = sm;
    }

    @Override
    public void run(Engine engine) {
      for (Tri t : d_tris) {
        // All listed triangles share the same modifier object.
        t.setSpeedModifier(d_modifier);
      }
    }
  }

  /**
   * Several ops scheduled at the same time, run in the order they were added.
   */
  public static class Sequence implements EngineOp {
    private static final long serialVersionUID = 1L;
    private final List<EngineOp> d_ops = new ArrayList<>();

    public Sequence(EngineOp first, EngineOp second) {
      d_ops.add(first);
      d_ops.add(second);
    }

    public void add(EngineOp op) {
      d_ops.add(op);
    }

    @Override
    public void run(Engine engine) {
      for (EngineOp op : d_ops) {
        // Ops run in the order added; one that throws stops the ones after it.
        op.run(engine);
      }
    }
  }
}
