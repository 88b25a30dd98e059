package inferno.data2;

import java.io.Serializable;

/**
 * Stair geometry of a node: the rise between its two ends, and the slope that the stair speed
 * reduction is taken from.
 */
public class StairData implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ANode d_node;
	/** End elevation minus start elevation, in m. */
	private final double d_rise;
	/** Computed on first use, once the node has its triangles. */
	private double d_slope = Double.NaN;

	public StairData(ANode node, double startElev, double endElev) {
		d_node = node;
		d_rise = endElev - startElev;
	}

	/**
	 * Rise over run; the sign follows the direction from start to end. The slope of sloped stair
	 * triangles is their mean slope, by area; level ones spread the rise over the longest distance
	 * in plan between two of their corners. A stair without triangles has slope 0.
	 */
	public double getSlope() {
		// Left as NaN while the node has no triangles, so a later call computes it once they
		// exist, and 0 is returned meanwhile.
		if (Double.isNaN(d_slope) && !d_node.getMesh().isEmpty()) {
			double area = 0, tan = 0, run = 0;
			for (Tri t : d_node.getMesh()) {
				area += t.getArea();
				// Area-weighted tangent of the tilt, horizontal over vertical normal part; a
				// normal of (0, 0.6, 0.8) gives 0.75.
				tan += t.getArea() * Math.hypot(t.normal.x, t.normal.y) / t.normal.z;
				// The longest plan distance between any corners of any two triangles; the cost
				// grows with the square of the triangle count.
				for (Tri u : d_node.getMesh())
					for (Vert a : t.v)
						for (Vert b : u.v)
							run = Math.max(run, Math.hypot(a.p.x - b.p.x, a.p.y - b.p.y));
			}
			// Near-zero tilt means level treads, so the rise is spread over the run instead, e.g.
			// 3 m over 6 m gives 0.5. The sign comes from the rise in both branches.
			d_slope = tan > 1e-9 * area ? Math.copySign(tan / area, d_rise) : d_rise / run;
		}
		// A NaN slope reads as 0.
		return Double.isNaN(d_slope) ? 0.0 : d_slope;
	}
}
