package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A point together with the triangle that contains it. Neither part is mutated once handed out.
 */
public class TriPoint implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Tri tri;
	public final Point3d p;

	/**
	 * Both references are stored as given, with no copy.
	 */
	public TriPoint(Tri tri, Point3d p) {
		this.tri = tri;
		this.p = p;
	}
}
