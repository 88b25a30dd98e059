package inferno.data2;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.ITest;

/**
 * The navigation mesh: triangles, vertices and winged edges, with the geometric queries of the
 * steering code. Built by {@link MeshBuilder}.
 * <p>
 * Edge filters accept the edges that may be crossed; real boundary edges and rejected edges both
 * obstruct.
 */
public class Mesh implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A wall near a point, with its distance. */
	public static class BoundaryDist {
		public final WingedEdge edge;
		public final double dist;

		public BoundaryDist(WingedEdge edge, double dist) {
			this.edge = edge;
			this.dist = dist;
		}
	}

	/** First contact of a moving disc. */
	public static class SphereTrace {
		/** Hit parameter along the direction; the distance is {@code t·|dir|}. */
		public final double t;
		/** The edge hit, or null. */
		public final WingedEdge boundary;
		/** Disc centre at contact. */
		public final TriPoint loc;

		public SphereTrace(double t, WingedEdge boundary, TriPoint loc) {
			this.t = t;
			this.boundary = boundary;
			this.loc = loc;
		}
	}

	private final Tri[] d_tris;
	private final Vert[] d_verts;
	private final WingedEdge[] d_edges;

	public Mesh(Tri[] tris, Vert[] verts, WingedEdge[] edges) {
		d_tris = tris;
		d_verts = verts;
		d_edges = edges;
	}

	/** Every triangle; index i is the triangle's index. */
	public Tri[] getTris() {
		return d_tris;
	}

	public Vert[] getVerts() {
		return d_verts;
	}

	public WingedEdge[] getEdges() {
		return d_edges;
	}

	/**
	 * The triangle that contains p in plan, or null when p is off the mesh. Where floors overlap,
	 * the one whose plane is nearest p.z.
	 */
	public Tri getTri(Point3d p) {
		// GAP #4
		throw new UnsupportedOperationException();
	}

	/** The triangles that meet the test region. */
	public List<Tri> findTris(ITest test) {
		// GAP #4
		throw new UnsupportedOperationException();
	}

	/**
	 * The walls (real boundaries and edges the filter rejects) within radius of loc, searched from
	 * tri across the edges the filter accepts.
	 */
	public Collection<Mesh.BoundaryDist> getCloseBoundaries(Tri tri, Point3d loc, ANode node, double radius,
			Predicate<PathChange> filter) {
		// GAP #4
		throw new UnsupportedOperationException();
	}

	/**
	 * Sweeps a disc from start along dir; returns the first contact with a wall or a rejected edge,
	 * or null when nothing is hit within maxDist.
	 */
	public Mesh.SphereTrace traceMovingSphere(TriPoint start, double radius, Vector3d dir, Predicate<PathChange> filter,
			double maxDist) {
		// GAP #4
		throw new UnsupportedOperationException();
	}

	/**
	 * True when a disc of radius moving straight from one point to the other would touch a wall or
	 * cross an edge the filter rejects.
	 */
	public boolean isPathObstructed(TriPoint from, TriPoint to, double radius, Predicate<WingedEdge> filter) {
		// GAP #4
		throw new UnsupportedOperationException();
	}

	/** The point on edge nearest nearPt where a disc of radius fits; never null. */
	public TriPoint getUnobstructedPointOnEdge(double radius, TriPoint nearPt, WingedEdge edge) {
		// GAP #4
		throw new UnsupportedOperationException();
	}

	/** Shrinks the internal edges used for path planning, within maxTrimError. */
	public void trim(double maxTrimError) {
		// GAP #4
		throw new UnsupportedOperationException();
	}
}
