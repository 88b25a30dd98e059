package inferno.data2;

import inferno.data2.ai.IGoal;
import inferno.data2.value.IFunction1d;
import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;

/**
 * The parameters and state of one occupant. The parser fills the parameters after the occupant is
 * made, so every default must be usable as it is.
 */
public class Occupant implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Default draw colour; callers clone it. */
	public static final Color3b DEF_COLOR = new Color3b((byte)0, (byte)0, (byte)255);

	/**
	 * Starts as the shared default instance, so replace it rather than edit it; editing it would
	 * recolour every occupant that still holds the default.
	 */
	public Color3b visColor = DEF_COLOR;
	/**
	 * Used in error messages such as the off-mesh exception; null until the parser sets it.
	 */
	public String name;
	/** The same number as the agent's id. */
	public int id;
	/** A per-occupant output file is written when this is above 0. */
	public int outputTimeHistory = 0;

	/** Current node, or null; kept up to date by the agent. */
	public ANode curNode;
	/** Triangle under the occupant. */
	public Tri tri;
	/** Position; the same point as the agent's position. */
	public Point3d loc;
	/** Distance walked, in m. */
	public double totalDistanceMeters = 0.0;

	/** Free walking speed, in m/s. */
	public double maxVel = 1.19;
	/** Time to reach the free walking speed from rest, in s. */
	public double accelFactor = 1.1;
	/** Body radius, in m. */
	public double radius = 0.23;
	/** Body height, in m. */
	public double height = 1.8;
	/** Reaction time, in s: the steering update period and prediction horizon. */
	public double reacTime = 0.5;
	/** Random seed. */
	public long rseed;
	/** Base priority (see {@link OccPriority}). */
	public double priority = OccPriority.init(0, 0.0);
	/** Factor, at most 1, applied to the collision radius when squeezing. */
	public double minSqueezeFactor = 0.7;
	/** How long a raised priority, or the delay after a failed raise, lasts, in s. */
	public double persistTime = 1.0;
	/** Look-ahead for collisions at the current speed, in s. */
	public double collisionResponseTime = 1.5;
	/** Comfort distance to other occupants, in m. */
	public double comfortDist = 0.08;
	/** Fraction of the maximum speed at or below which the occupant counts as slow. */
	public double slowFactor = 0.1;
	public boolean reqAssistedBy = false;
	public boolean canUseStairs = true;
	public boolean obeyOnewayDoors = true;
	public boolean walkOnMovingTerrain = true;
	/** Route choice weights. */
	public double localQueueTimeFactor = 1.0;
	/**
	 * All route weights start at 1.0, so by default each term counts equally.
	 */
	public double localTravelTimeFactor = 1.0;
	public double tailTimeFactor = 1.0;
	public double currDoorFactor = 1.0;
	public double distTravelledFactor = 1.0;
	/** Comfort distance from walls, in m. */
	public double boundaryLayer = 0.1;
	/** Speed as a function of density. */
	public IFunction1d fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
	/** 1.0 means the current node is not squeezed. */
	public double nodeSqueezeFactor = 1.0;
	/** Goals, in order; the list may be shared with other occupants and must not be mutated. */
	public List<IGoal> goal;

	/**
	 * The radius scaled by the squeeze factor, e.g. 0.23 m × 0.7 = 0.161 m at the default minimum
	 * squeeze.
	 */
	public double getCollisionRadius(double squeezeFactor) {
		return radius * squeezeFactor;
	}
}
