package inferno.sim.steering.inverse;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Cache the results of various calls.
 */
public class Senses implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Keyed by direction vector; mutating a vector after use as a key breaks lookup.
	 */
	private final Map<Vector3d,WallHit> d_wallHits = new HashMap<>();
	private final NearOccs d_nearOccs;
	private final WallSlider d_wallSlider;
	private final double d_wallSenseRadius;
	/**
	 * Computed on first request and then reused for this instance; transient, so recomputed after
	 * deserialization.
	 */
	private transient List<WingedEdge> d_nearWalls;
	
	public static final String PROX_FRUS_KEY = "prox_frustum";
	
	/**
	 * @param kb KB
	 * @param occ OccAgent
	 * @param path
	 * @param wallSlider
	 * @param collisionFilter
	 * @param sensingFOV
	 * @param occSenseRadius Occupant sensing radius.
	 * @param wallSenseRadius Wall sensing radius.
	 */
	public Senses(KB kb, OccAgent occ, IParametric3D path, WallSlider wallSlider,
			Predicate<OccAgent> collisionFilter, double sensingFOV, double occSenseRadius, double wallSenseRadius) {
		d_nearOccs = senseNearOccs(kb, occ, path, collisionFilter, sensingFOV, occSenseRadius);
		// The wall slider is adjusted so that closed doors block like walls.
		d_wallSlider = wallSlider.tweak(
				EdgeFilters.rejectAllClosedDoors());
				// Closed doors are treated as walls.
		d_wallSenseRadius = wallSenseRadius;
	}
	
	public List<WingedEdge> getNearWalls(KB kb, OccInfo occInfo) {
		if (d_nearWalls != null) return d_nearWalls;
		Occupant occ = occInfo.oa.getOcc();
		Collection<Mesh.BoundaryDist> dists = kb.getMesh().getCloseBoundaries(
				occ.tri, occ.loc, occ.curNode,
				d_wallSenseRadius,
				d_wallSlider.getEdgeFilter().and(PathFilters.filterEdges(EdgeFilters.rejectAllClosedDoors())));
		d_nearWalls = new ArrayList<WingedEdge>(theUtil.map(dists, b -> b.edge));
		return d_nearWalls;
	}
	
	public WallSlider getWallSlider() {
		return d_wallSlider;
	}
	
	public static class WallHit implements Serializable {
		static final long serialVersionUID = 1L;

		public final WingedEdge wall;
		
		/** Distance to go in the direction supplied */
		public final double dist;
		
		/** Where we will hit */
		public final TriPoint loc;
		
		public WallHit(WingedEdge wall, double dist, TriPoint loc) {
			this.wall = wall;
			this.dist = dist;
			this.loc = loc;
		}
	}
	
	/**
	 * @param kb KB
	 * @param radius Desired sense radius.
	 * @param occLoc Start location.
	 * @param dir Direction to test, or null for no hit.
	 */
	public WallHit senseNearestWallHit(
			KB kb, double radius, TriPoint occLoc,
			Vector3d dir, double maxDist,
			Predicate<PathChange> physicsFilter) {
		// A cached null result for a direction is returned as a miss too, since containsKey is
		// checked first.
		if (d_wallHits.containsKey(dir)) return d_wallHits.get(dir);
		WallHit hit = senseNearestWallHitUncached(kb, radius, occLoc,
				dir, maxDist,
				physicsFilter);
		d_wallHits.put(dir, hit);
		return hit;
	}
	
	/**
	 * A hit record that does NOT cache the result.
	 */
	public WallHit senseNearestWallHitUncached(KB kb, double radius, TriPoint occLoc,
			Vector3d dir, double maxDist,
			Predicate<PathChange> physicsFilter) {
		if (dir == null) return null;
		
		Mesh.SphereTrace trace = kb.getMesh().traceMovingSphere(occLoc, radius, dir, physicsFilter, maxDist);
		if (trace == null) return null;
		// Converts the trace parameter into a distance using the direction's own length; a unit
		// dir gives t directly.
		double dist = trace.t * dir.length();
		return new WallHit(trace.boundary,
				dist,
				trace.loc);
	}
	
	/**
	 * Fake 2D.
	 */
	private static double dot2d(Tuple3d t1, Tuple3d t2) {
		return t1.x*t2.x + t1.y*t2.y;
	}
	
	private static final Comparator<Pair<OccAgent,Double>> s_occHitComp = new Comparator<Pair<OccAgent,Double>>() {
		@Override
		public int compare(Pair<OccAgent,Double> sd1, Pair<OccAgent,Double> sd2) {
			return Double.compare(sd1.v2, sd2.v2);
		}
	};
	
	/**
	 * @param kb KB
	 * @param occInfo OccInfo
	 * @param dir Direction of vel
	 * @param out OccAgent and hit distance, sorted with the closest at the front.
	 */
	public void senseNearestOccHits(KB kb, OccInfo occInfo, Vector3d dir, List<Pair<OccAgent,Double>> out) {
		final Vector3d vel;
		if (dir == null) vel = new Vector3d(0, 0, 0);
		else vel = Inter.scale(dir, occInfo.cache.maxVel);
		
		Collection<OccAgent> nearOccs = getNearOccs(occInfo);
		
		Vector3d dirToOcc = new Vector3d();
		for (OccAgent nearOcc : nearOccs) {
			dirToOcc.sub(nearOcc.getPos(), occInfo.oa.getPos());
			// Neighbours behind the heading in the horizontal plane are skipped; with no direction
			// all neighbours are checked against a stationary occupant.
			if (dir != null && dot2d(dir, dirToOcc) < 0) {
				// Going away
				continue;
			}
			double hittingTime = Inter.getOccCollision(occInfo.oa.getPos(), occInfo.radius, occInfo.oa.getOcc().height, vel,
					nearOcc.getPos(), nearOcc.getCollisionRadius(), nearOcc.getOcc().height, nearOcc.getVel(),
					1e-06);
			// An infinite time means no collision is predicted.
			if (Double.isInfinite(hittingTime)) {
				// Not hitting
				continue;
			}
			out.add(new Pair<OccAgent,Double>(nearOcc, hittingTime));
		}
		
		// Closest hit first, appended to whatever the caller already put in the list.
		Collections.sort(out, s_occHitComp);
	}
	
	private static boolean movingAway(OccAgent occ, Vector3d vel, OccAgent other, Vector3d otherVel) {
		Vector3d toOther = Util3D.vector(occ.getPos(), other.getPos());
		if (vel != null) {
			return vel.dot(toOther) <= 0;
		}
		toOther.negate();
		return otherVel.dot(toOther) <= 0;
	}
	
	/**
	 * The near occupants are sensed once; only the filter is applied per call.
	 */
	public Collection<OccAgent> getNearOccs(OccInfo occInfo) {
		// Filtering happens on every call, so a different collision filter can be used without
		// sensing again.
		return theUtil.filter(d_nearOccs.occs, occInfo.collisionFilter);
	}
	
	/**
	 * @param kb
	 * @param occ
	 * @param path
	 * @param collisionFilter
	 * @param sensingFOV
	 * @param radius Sight radius.
	 */
	private static NearOccs senseNearOccs(KB kb, OccAgent occ,
			IParametric3D path,
			Predicate<OccAgent> collisionFilter, double sensingFOV, double radius) {
		final TriPoint occLoc = occ.getLoc();
		final Mesh geomMesh = kb.getMesh();

		// Only sense other occupants with an unobstructed path from us.
		Predicate<OccAgent> nearFilter = Predicates.and(collisionFilter,
					new Predicate<OccAgent>() {
						@Override
						public boolean test(OccAgent sighted) {
							if (sighted == occ) return false;
							TriPoint sightedLoc = sighted.getLoc();
							assert sightedLoc != null;
							return !geomMesh.isPathObstructed(occLoc, sightedLoc, 0, EdgeFilters.acceptAll());
						}
					}
			);

		@SuppressWarnings("unchecked")
		List<OccAgent> nearOccs = kb.getOccFinder().occsNear(
				occLoc.p, radius, occLoc.p.z, occLoc.p.z+occ.getOcc().height,
				nearFilter, new Plane3d[0]);

		NearOccs occs = new NearOccs(nearOccs);
		// The debug copy is kept only for the selected occupant; others have it cleared.
		if (occ.isSelected()) {
			kb.getProps().setDbg(occ.getOcc(), "nearoccs", new ArrayList<OccAgent>(nearOccs));
		} else {
			kb.getProps().setDbg(occ.getOcc(), "nearoccs", null);
		}
		return occs;
	}
	
	private static Vector3d rotateVec(Vector3d p, double angleInRad,
			Vector3d v1, AxisAngle4d cachedAxisAngle, Matrix3d rot) {
		cachedAxisAngle.set(v1, angleInRad);
		rot.set(cachedAxisAngle);
		Vector3d p2 = new Vector3d(p);
		rot.transform(p2);
		return p2;
	}
	
	public static class NearOccs implements Serializable {
		static final long serialVersionUID = 1L;
		public final List<OccAgent> occs;
		public NearOccs(List<OccAgent> occs) {
			this.occs = occs;
		}
	}
}
