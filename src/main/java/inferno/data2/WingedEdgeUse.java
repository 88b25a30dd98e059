package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * One triangle's use of an edge, in the triangle's counter-clockwise order.
 */
public class WingedEdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;
	public final WingedEdge wedge;
	public final Tri tri;
	/** True if this use goes n1 -> n2. */
	public final boolean forward;

	public WingedEdgeUse(WingedEdge wedge, Tri tri, boolean forward) {
		this.wedge = wedge;
		this.tri = tri;
		this.forward = forward;
	}

	/** A fresh vector from the start to the end of the edge, as this use traverses it. */
	public Vector3d edgeDir() {
		Vector3d d = new Vector3d();
		// Reversed when not forward, so the vector follows the triangle's counter-clockwise order.
		// It is not normalised: its length is the edge length.
		if (forward)
			d.sub(wedge.base.n2.p, wedge.base.n1.p);
		else
			d.sub(wedge.base.n1.p, wedge.base.n2.p);
		return d;
	}
}
