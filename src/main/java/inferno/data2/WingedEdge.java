package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * An edge of the navigation mesh with its two adjacent triangles. Edges are compared by identity.
 * <p>
 * {@link #t1} lies to the left of {@code base.n1 -> base.n2} (its counter-clockwise traversal goes
 * n1 to n2) and {@link #t2} to the right; either may be null.
 */
public class WingedEdge implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The two end vertices. */
	public static class Base implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Vert n1;
		public final Vert n2;

		public Base(Vert n1, Vert n2) {
			this.n1 = n1;
			this.n2 = n2;
		}
	}

	/** Door data of a door or exit-door edge. */
	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		/** The door node. */
		public final ANode node;

		public Data(ANode node) {
			this.node = node;
		}
	}

	public final WingedEdge.Base base;
	/** Triangle to the left of n1 -> n2, or null. */
	public Tri t1;
	/** Triangle to the right of n1 -> n2, or null. */
	public Tri t2;
	/** Non-null for door and exit-door edges. */
	public WingedEdge.Data data;
	/**
	 * The part of the edge that path planning aims at: the whole edge, until Mesh.trim shrinks the
	 * ends of an internal edge that lie on a wall. The points must not be mutated.
	 */
	public Point3d trim1, trim2;
	private boolean d_exit;
	private boolean d_boundary;

	public WingedEdge(Vert n1, Vert n2) {
		base = new Base(n1, n2);
		// The trim points start as the vertex points themselves, not copies; replace them rather
		// than mutate them.
		trim1 = n1.p;
		trim2 = n2.p;
	}

	public Vert v1() {
		return base.n1;
	}

	public Vert v2() {
		return base.n2;
	}

	/** The node to the left, or null. */
	public ANode getNode1() {
		// Null when no triangle lies on that side.
		return t1 != null ? t1.node : null;
	}

	/** The node to the right, or null. */
	public ANode getNode2() {
		return t2 != null ? t2.node : null;
	}

	public boolean isExit() {
		return d_exit;
	}

	/** A wall: marked as boundary, or with only one adjacent triangle and not an exit. */
	public boolean isBoundary() {
		// An edge with one triangle is a wall unless it is an exit; the boundary mark wins even
		// over an exit.
		return d_boundary || (!d_exit && (t1 == null || t2 == null));
	}

	/**
	 * Package-private, so only this package can set the exit and boundary flags.
	 */
	void setExit(boolean exit) {
		d_exit = exit;
	}

	void setBoundary(boolean boundary) {
		d_boundary = boundary;
	}
}
