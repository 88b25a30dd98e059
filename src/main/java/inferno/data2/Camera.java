package inferno.data2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A view camera described by a set of named properties.
 */
public class Camera implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum Type {
		ORTHO,
		PERSPECTIVE
	}

	/** Pan, tilt or zoom range of a security camera: the three numbers of the input. */
	public static class PTZSpec implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double min;
		public final double max;
		public final double speed;

		public PTZSpec(double min, double max, double speed) {
			this.min = min;
			this.max = max;
			this.speed = speed;
		}
	}

	/** Value {@code String}. */
	public static final String PROP_NAME = "name";
	/** Value {@link Type}. */
	public static final String PROP_TYPE = "type";
	/** Value {@code Double}, the field of view. */
	public static final String PROP_FOV = "fov";
	/** Value {@code Point3d}, the eye. */
	public static final String PROP_LOC = "loc";
	/** Value {@code Point3d}, the look-at point. */
	public static final String PROP_REF = "ref";
	/** Value {@code Vector3d}. */
	public static final String PROP_UP = "up";
	/** Value {@code Double}. */
	public static final String PROP_ZOOM = "zoom";
	/** Value {@code Point2d}. */
	public static final String PROP_ZOOM_LOC = "zoom_loc";
	/** Value {@code Boolean}, true for a security (PTZ) camera. */
	public static final String PROP_SECURITY = "security";
	/** Value {@code Vector3d}. */
	public static final String PROP_PTZ_ORIENT = "ptz_orient";
	/** Value {@link PTZSpec}. */
	public static final String PROP_PAN_INFO = "pan_info";
	/** Value {@link PTZSpec}. */
	public static final String PROP_TILT_INFO = "tilt_info";
	/** Value {@link PTZSpec}. */
	public static final String PROP_ZOOM_INFO = "zoom_info";

	/**
	 * Values are untyped. A reader casts to the type listed on the key, and a wrong type shows up
	 * only there, as a ClassCastException.
	 */
	private final Map<String, Object> d_props = new HashMap<>();

	/**
	 * @param id the camera's position in the KB's camera list (not used)
	 */
	public Camera(int id) {
	}

	/**
	 * Replaces any earlier value. Setting null makes the key look unset to get.
	 */
	public void set(String key, Object value) {
		d_props.put(key, value);
	}

	/** Returns the value of a property, or null if it is not set. */
	public Object get(String key) {
		return d_props.get(key);
	}
}
