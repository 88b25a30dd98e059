package inferno.sim.steering.simple;

import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Simple (non-reactive) steering: go to the target point and stop there. A null target means
 * stand still.
 */
public class Arrive implements ISteeringBehavior {
	private static final long serialVersionUID = 1L;

	/** Nearer than this to the target, in m, the agent stands. */
	private static final double ARRIVED = 0.01;

	private final ITpSource d_target;

	public Arrive(ITpSource target) {
		d_target = target;
	}

	@Override
	public void doorCrossed(double currTime, OccAgent oa, DoorQueue door) {
		// no route to re-plan
	}

	/**
	 * A straight line to the target, at the agent's height; null (wait) without a target.
	 */
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		TriPoint tp = d_target.get(kb);
		// A null curve means waiting, as the interface allows.
		if (tp == null) return null;
		// The target is raised to the agent's height, so the line stays level.
		Point3d to = new Point3d(tp.p.x, tp.p.y, oa.getPos().z);
		return Util.generateSeekCurve(kb, oa, new LineSeg3D(oa.getPos(), to), EdgeFilters.acceptAll());
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		// No route is followed, so there is nothing to return.
		return null;
	}

	/**
	 * Heads along the curve at the speed of the triangle, slowing so as to stop at its end.
	 */
	@Override
	public Steer steer(KB kb, OccAgent oa, SeekCurve seekCurve, Predicate<OccAgent> avoidOccFilter) {
		double dist = seekCurve.curve.length();
		// Under 1 cm from the end the agent stands; otherwise it moves at the lower of the
		// triangle's speed and the speed from which it can still stop within dist.
		double speed = dist < ARRIVED ? 0.0 : Math.min(MoveToGoal.getSpeed(kb, oa),
				OccAgent.calcMaxVelToStop(0.0, oa.getMaxStopAccel(kb), dist));
		return MoveToGoal.makeSteer(kb, oa, seekCurve, speed);
	}
}
