package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A vertex of the navigation mesh.
 */
public class Vert implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Position; it must not be mutated. */
	public final Point3d p;
	/** Position in {@link Mesh#getVerts()}. */
	public final int index;

	/**
	 * Keeps the given point itself, not a copy, so the caller must not change it afterwards.
	 */
	public Vert(int index, Point3d p) {
		this.index = index;
		this.p = p;
	}
}
