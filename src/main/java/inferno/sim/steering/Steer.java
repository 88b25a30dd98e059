package inferno.sim.steering;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * The result of one steering calculation.
 */
public class Steer implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Behaviour-specific data, for example an InvSteerMeta; may be null. */
	public final Object meta;
	/** The velocity to apply. */
	public final Vector3d vel;
	/** The unit facing direction. */
	public final Vector3d facing;
	/** The priority others see. */
	public final double priority;
	/** Scales the collision radius. */
	public final double squeezeFactor;
	/** The occupants this agent still collides with. */
	public final Predicate<OccAgent> collisionFilter;
	/** The occupant in the way (one element, may be null). */
	public final OccAgent[] hitOccs;

	/**
	 * Stores the given vectors, filter and array as they are; later changes to them change this
	 * result.
	 */
	public Steer(Object meta, Vector3d vel, Vector3d facing, double priority, double squeezeFactor,
			Predicate<OccAgent> collisionFilter, OccAgent[] hitOccs) {
		this.meta = meta;
		this.vel = vel;
		this.facing = facing;
		this.priority = priority;
		this.squeezeFactor = squeezeFactor;
		this.collisionFilter = collisionFilter;
		this.hitOccs = hitOccs;
	}
}
