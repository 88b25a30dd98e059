package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A triangle of the navigation mesh. Triangles are compared by identity.
 */
public class Tri implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Position in {@link Mesh#getTris()}. */
	public final int index;
	/** The three corners, counter-clockwise seen from +z. */
	public final Vert[] v;
	/** eu[i] is the use of edge v[i] to v[(i+1)%3]; filled when the mesh is built. */
	public final WingedEdgeUse[] eu = new WingedEdgeUse[3];
	/** The room or door that owns the triangle. */
	public ANode node;
	/** Never null. */
	public Terrain terrain;
	/** Centroid. */
	public Point3d center;
	public Plane3d plane;
	/** Unit normal, pointing up. */
	public Vector3d normal;
	/** True while a blockage makes the triangle impassable. */
	public boolean blocked;
	/**
	 * Starts as the shared identity, so a triangle that is never given a modifier keeps its speed.
	 */
	private SpeedModifier d_speedMod = SpeedModifier.IDENTITY;

	public Tri(int index, Vert v0, Vert v1, Vert v2, ANode node, Terrain terrain) {
		this.index = index;
		v = new Vert[] { v0, v1, v2 };
		this.node = node;
		this.terrain = terrain;
		// The centroid is the mean of the corners; corners (0,0), (3,0) and (0,3) give (1,1).
		center = new Point3d();
		center.add(v0.p, v1.p);
		center.add(v2.p);
		center.scale(1.0 / 3.0);
		plane = new Plane3d(new Point3d[] { v0.p, v1.p, v2.p });
		// A copy, so later changes to normal leave plane.n untouched.
		normal = new Vector3d(plane.n);
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedMod;
	}

	public void setSpeedModifier(SpeedModifier sm) {
		d_speedMod = sm;
	}

	/**
	 * Turns a length measured in the XY projection into the length on this triangle's plane.
	 * Infinity passes through unchanged.
	 */
	public double project2dLength(double len2d) {
		// Divides by the vertical normal part: 1 m in plan on a triangle with normal.z 0.8 is 1.25
		// m on its plane.
		return len2d / normal.z;
	}

	/** Area in m², on the triangle's plane. */
	public double getArea() {
		// Half the length of the cross product of two sides; sides (3,0,0) and (0,4,0) give 6 m².
		Vector3d a = new Vector3d();
		Vector3d b = new Vector3d();
		a.sub(v[1].p, v[0].p);
		b.sub(v[2].p, v[0].p);
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return 0.5 * c.length();
	}
}
