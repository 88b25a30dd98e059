package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Follows a planned route, seek point by seek point.
 */
public class PathFollow implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IPathPlanner d_planner;

	public PathFollow(KB kb, OccAgent oa, IPathPlanner pp) {
		d_planner = pp;
	}

	public IPathPlanner getPathPlanner() {
		return d_planner;
	}

	/**
	 * Updates the route and the current seek point for the agent's position.
	 */
	public void planPath(KB kb, OccAgent oa) throws LostException {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	/**
	 * The current seek point; non-null after planPath.
	 */
	public TriPoint getSeekPt() {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	/**
	 * Appends the route points ahead of from, up to path distance maxDist.
	 */
	public void getSeekPoints(KB kb, Point3d from, double maxDist, boolean b1, boolean b2, List<Point3d> out) {
		// GAP #5
		throw new UnsupportedOperationException();
	}
}
