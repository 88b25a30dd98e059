package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.OccAgent;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Steering helpers.
 */
public class SteerUtil {

	private SteerUtil() {
	}

	/**
	 * The direction the agent should be heading when it reaches the seek point: fresh, non-null
	 * and non-zero in plan.
	 * <p>
	 * It is the active seek's own direction, turned to point onwards (an ExitSeek gives the edge
	 * normal of one fixed side); else the way from the seek point to the next route point; else
	 * from the agent to the seek point; else the facing.
	 */
	public static Vector3d getPredictDir(OccAgent oa, PathFollow pf) {
		TriPoint seekPt = pf.getSeekPt();
		// z is dropped, so every direction here lies in plan.
		Vector3d toSeek = seekPt == null ? null : new Vector3d(seekPt.p.x - oa.getPos().x, seekPt.p.y - oa.getPos().y, 0);
		Vector3d d = pf.getSeek() == null ? null : pf.getSeek().getPredictDir();
		if (isUsable(d)) {
			// Copied, so negating it leaves the seek's own vector unchanged.
			d = new Vector3d(d);
			// Turns it the same way as agent-to-seek. For example, d (0,1) with toSeek (0,-2)
			// gives a dot product of -2, so d becomes (0,-1).
			if (toSeek != null && d.x * toSeek.x + d.y * toSeek.y < 0) d.negate();
			return d;
		}
		List<Point3d> pts = pf.getRoutePoints();
		if (pts.size() > 1) {
			d = new Vector3d();
			d.sub(pts.get(1), pts.get(0));
			if (isUsable(d)) return d;
		}
		if (isUsable(toSeek)) return toSeek;
		d = oa.getDirFacing();
		// The x axis is the last resort when the facing is null or zero in plan.
		return isUsable(d) ? d : new Vector3d(1, 0, 0);
	}

	private static boolean isUsable(Vector3d d) {
		return d != null && d.x * d.x + d.y * d.y > 1e-12;
	}
}
