package inferno.sim.steering.simple;

import inferno.data2.Occupant;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.InvSteerUtil;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;

/**
 * Simple (non-reactive) steering along the planner's route, at the speed the density and terrain
 * allow.
 */
public class MoveToGoal implements ISteeringBehavior {
	private static final long serialVersionUID = 1L;

	private final PathFollow d_pathFollow;

	public MoveToGoal(KB kb, OccAgent agent, IPathPlanner planner) {
		d_pathFollow = new PathFollow(kb, agent, planner);
	}

	@Override
	public void doorCrossed(double currTime, OccAgent oa, DoorQueue door) {
		d_pathFollow.getPathPlanner().doorCrossed(currTime, oa, door);
	}

	/**
	 * Plans along the route and curves to the next seek point.
	 */
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		return InvSteerUtil.generateSeekCurve(kb, oa, d_pathFollow);
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		return d_pathFollow;
	}

	/**
	 * Heads along the curve at the speed of the triangle.
	 */
	@Override
	public Steer steer(KB kb, OccAgent oa, SeekCurve seekCurve, Predicate<OccAgent> avoidOccFilter) {
		return makeSteer(kb, oa, seekCurve, getSpeed(kb, oa));
	}

	/**
	 * The free speed adjusted for the density and terrain of the agent's triangle.
	 */
	static double getSpeed(KB kb, OccAgent oa) {
		Occupant occ = oa.getOcc();
		return KnownFuncs.getSpeedInTri(occ.maxVel, false, occ.tri, occ.fundamental);
	}

	/**
	 * A steer at speed along the curve's start direction on the floor. Occupants block each other
	 * only with handle_collisions; an agent the KB marks as a cycle breaker gets a free pass.
	 */
	static Steer makeSteer(KB kb, OccAgent oa, SeekCurve seekCurve, double speed) {
		// The heading is the curve's tangent at its start, projected along z onto the plane of the
		// agent's triangle so the agent moves on the floor.
		Vector3d dir = Util.projectAlongZ(oa.getOcc().tri.plane, seekCurve.curve.getTangent(0.0));
		// A heading too short to normalize has no direction, so the agent stands still instead of
		// moving along a near-zero vector.
		if (Util.safeNormalize(dir, 1e-9) == 0.0) speed = 0.0;
		Vector3d vel = new Vector3d(dir);
		vel.scale(speed);
		// A standing agent keeps its current facing; a moving one faces its heading with the
		// height dropped, so facing stays level on stairs.
		Vector3d facing = speed == 0.0 ? oa.getDirFacing() : new Vector3d(dir.x, dir.y, 0.0);
		facing.normalize();
		// Accept-all makes every occupant a collider; reject-all lets this agent pass through
		// others.
		Predicate<OccAgent> collide = kb.getParams().handle_collisions && !kb.isCycleBreaker(oa) ? Filters.acceptAll() : Filters.rejectAll();
		// The speed factor is always 1.0 here; this behaviour never scales its own speed.
		return new Steer(null, vel, facing, oa.getOcc().priority, 1.0, collide, new OccAgent[] { null });
	}
}
