package inferno.sim;

import inferno.data2.Camera;

import java.io.Serializable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * Drives one camera during the run. A security (PTZ) camera sweeps: its pan, tilt and zoom each
 * move back and forth between the min and max of their PTZSpec at its speed per
 * second, pan and tilt in degrees from the orientation it had at the start. Other cameras stay
 * still.
 */
public class CameraAgent implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final String[] INFO = { Camera.PROP_PAN_INFO, Camera.PROP_TILT_INFO, Camera.PROP_ZOOM_INFO };

  private final Camera d_camera;
  private Vector3d d_baseOrient;
  /** Pan, tilt and zoom now, and the sign of their motion. */
  private final double[] d_ptz = new double[3];
  private final double[] d_sign = { 1, 1, 1 };

  public CameraAgent(Camera camera) {
    d_camera = camera;
  }

  private boolean isSecurity() {
    // Only a security camera with a PTZ orientation sweeps; otherwise d_baseOrient stays null and
    // preMove and update do nothing.
    return Boolean.TRUE.equals(d_camera.get(Camera.PROP_SECURITY)) && d_camera.get(Camera.PROP_PTZ_ORIENT) != null;
  }

  /**
   * Takes the start orientation; pan and tilt start at 0 and the zoom at the camera's zoom, each
   * brought into its range.
   */
  public void init(KB kb, Param p) {
    if (!isSecurity()) return;
    // A copy, because update overwrites PROP_PTZ_ORIENT each step while pan and tilt are measured
    // from this start.
    d_baseOrient = new Vector3d((Vector3d) d_camera.get(Camera.PROP_PTZ_ORIENT));
    Object zoom = d_camera.get(Camera.PROP_ZOOM);
    // A zoom that is not a Double starts at 0.
    d_ptz[2] = zoom instanceof Double ? (Double) zoom : 0.0;
    for (int i = 0; i < 3; i++) {
      Camera.PTZSpec spec = (Camera.PTZSpec) d_camera.get(INFO[i]);
      if (spec != null) d_ptz[i] = Math.max(spec.min, Math.min(spec.max, d_ptz[i]));
    }
  }

  /**
   * Advances the sweep by dt, turning back at either end of a range.
   */
  public void preMove(KB kb, Param p, double dt) {
    if (d_baseOrient == null) return;
    for (int i = 0; i < 3; i++) {
      Camera.PTZSpec spec = (Camera.PTZSpec) d_camera.get(INFO[i]);
      // A missing or empty range leaves that value where it is.
      if (spec == null || spec.max <= spec.min) continue;
      double v = d_ptz[i] + d_sign[i] * spec.speed * dt;
      // An overshoot turns the motion back and clamps to the end; range 0..10 at 9 with speed 4
      // and dt 1 gives 10, then 6.
      if (v > spec.max || v < spec.min) {
        d_sign[i] = -d_sign[i];
        v = Math.max(spec.min, Math.min(spec.max, v));
      }
      d_ptz[i] = v;
    }
  }

  /**
   * Aims the camera: the start orientation turned by the pan about the up vector and by the tilt
   * about the horizontal axis across it; and sets the zoom.
   */
  public void update(KB kb, Param p, double dt) {
    if (d_baseOrient == null) return;
    Vector3d up = d_camera.get(Camera.PROP_UP) instanceof Vector3d ? (Vector3d) d_camera.get(Camera.PROP_UP)
        : new Vector3d(0, 0, 1);
    // Pan is applied to the start orientation each time, not to the last one, so steps do not
    // accumulate drift.
    Vector3d orient = rotate(d_baseOrient, up, d_ptz[0]);
    Vector3d side = new Vector3d();
    side.cross(orient, up);
    // When the orientation is parallel to up the cross product is zero and there is no tilt axis,
    // so tilt is skipped.
    if (side.lengthSquared() > 0) orient = rotate(orient, side, d_ptz[1]);
    d_camera.set(Camera.PROP_PTZ_ORIENT, orient);
    // The zoom is written only when a zoom range exists.
    if (d_camera.get(INFO[2]) != null) d_camera.set(Camera.PROP_ZOOM, d_ptz[2]);
  }

  private static Vector3d rotate(Vector3d v, Vector3d axis, double degrees) {
    Matrix3d m = new Matrix3d();
    m.set(new AxisAngle4d(axis, Math.toRadians(degrees)));
    Vector3d r = new Vector3d(v);
    m.transform(r);
    return r;
  }
}
