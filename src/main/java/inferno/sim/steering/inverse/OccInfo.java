/*
 * Bundles what the inverse steering code needs about one occupant: the agent, its collision radius
 * and priority, two filters over other agents, and a CachedData pair of maximum and current speed.
 * All fields are final and set once by the constructor.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * Basic info about the occupant.
 */
public class OccInfo {
	public final OccAgent oa;

	/** Collision radius */
	public final double radius;
	
	/** Agent priority. */
	public final double priority;

	public final Predicate<OccAgent> collisionFilter;
	
	public final Predicate<OccAgent> raisedPriorityFilter;
	
	public final CachedData cache;
	
	public OccInfo(OccAgent oa, double radius, double priority,
			Predicate<OccAgent> collisionFilter,
			Predicate<OccAgent> raisedPriorityFilter,
			CachedData cache) {
		this.oa = oa;
		this.radius = radius;
		this.priority = priority;
		this.collisionFilter = collisionFilter;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.cache = cache;
	}
	
	public static class CachedData {
		/** The maximum velocity of the AI */
		public final double maxVel;

		/** The current velocity of the AI */
		public final double currVel;
		
		public CachedData(double maxVel, double currVel) {
			this.maxVel = maxVel;
			this.currVel = currVel;
		}
		
		public CachedData(KB kb, OccAgent oa) {
			// Current speed is the length of the full velocity vector, z included; maximum speed
			// comes from OccAgent.getMaxVel.
			this(OccAgent.getMaxVel(kb, oa.getOcc()), oa.getVel().length());
		}
	}
}
