package inferno.sim;

import inferno.data2.Camera;

import java.io.Serializable;

/**
 * Drives one camera during the run.
 */
public class CameraAgent implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Camera d_camera;

  public CameraAgent(Camera camera) {
    d_camera = camera;
  }

  public boolean init(KB kb, Param p) {
    // GAP #6
    throw new UnsupportedOperationException();
  }

  public void preMove(KB kb, Param p, double dt) {
    // GAP #6
    throw new UnsupportedOperationException();
  }

  public void update(KB kb, Param p, double dt) {
    // GAP #6
    throw new UnsupportedOperationException();
  }
}
