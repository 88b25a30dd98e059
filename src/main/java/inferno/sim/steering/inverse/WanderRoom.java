package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * A wander agent controller that stays within a set of rooms.  Doorways
 * between the rooms are not crossed by the agent.
 *
 */
public class WanderRoom extends ASeek
{
    static final long serialVersionUID = 1L;

    /**
     * Circular zone around a doorway of the current room, used to keep the agent from drifting
     * through it.
     */
    public static class DoorArea implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final WingedEdge door;
        public final Point2d center;
        public final double radius;
        public final Vector2d inDir;
        /**
         * Points into the room: the direction along the doorway, ordered by which side the room is
         * on, turned a quarter turn counterclockwise.
         */
        public final boolean inDirPos; // true if the room is the door's first node
        public DoorArea(WingedEdge door, Point2d center, double radius,
                Vector2d inDir, boolean inDirPos)
        {
            this.door = door;
            this.center = center;
            this.radius = radius;
            this.inDir = inDir;
            this.inDirPos = inDirPos;
        }

        public boolean contains(OccAgent a)
        {
            double dx = this.center.x-a.getPos().x;
            double dy = this.center.y-a.getPos().y;
            // Compared squared, with no square root; a point exactly on the rim counts as inside.
            return dx*dx + dy*dy <= this.radius*this.radius;
        }
    }

    /** Rooms in which the agent is allowed to be.  The wander doesn't follow
     * doorways that leave this area. */
    private final Collection<ANode> d_rooms;
    /**
     * Filled by init() from the current node: areas holding the agent go in d_inAreas, all others
     * in d_outAreas.
     */
    private final List<DoorArea> d_inAreas;
    private final List<DoorArea> d_outAreas;

    // a cache of the latest value calculated by the seek curve generator
    private Vector3d d_seekDir;

    public WanderRoom(KB kb, OccAgent agent, Collection<ANode> room)
    {
        super(kb, agent, false);
        d_rooms = room;
        d_inAreas = new ArrayList<DoorArea>();
        d_outAreas = new ArrayList<DoorArea>();
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent me) throws LostException
    {
        ANode centerNode = me.getOcc().curNode;
        // Leaving the allowed rooms clears the cached direction, so the nearest-doorway search
        // below runs again for the new node.
        if (!d_rooms.contains(centerNode))
        {
            // reset the seek dir in case we need to trigger the recompute
            d_seekDir = null;
        }
        List<DoorArea> areas = getDoorAreas(centerNode, me);

        // filter out areas in which the agent isn't
        List<DoorArea> agentAreas = new ArrayList<DoorArea>();
        for (DoorArea a: areas)
        {
            if (a.contains(me))
                agentAreas.add(a);
        }

        // if the agent isn't in any doorway area and has no direction yet,
        // use the nearest doorways instead.
        if (agentAreas.isEmpty() && d_seekDir == null)
        {
            double minDistSq = Double.MAX_VALUE;
            // Gets a fresh list instead of reusing areas; both come from the same node and agent.
            for (DoorArea a: getDoorAreas(centerNode, me))
            {
                Point3d p1 = a.door.v1().p;
                Point3d p2 = a.door.v2().p;
                double distSq = Inter2D.distSqToNearestPtOnLineSeg(
                        p1.x, p1.y, p2.x, p2.y,
                        me.getPos().x, me.getPos().y);
                // Distances within 1e-06 of the best count as ties, so doorways at the same
                // distance all add to the direction.
                if (theUtil.lt(distSq, minDistSq, 1e-06))
                {
                    //"nearer" doorway, so forget about existing minimum
                    agentAreas.clear();
                    agentAreas.add(a);
                    minDistSq = distSq;
                }
                else if (theUtil.eq(distSq, minDistSq, 1e-06))
                    agentAreas.add(a);
            }
        }

        //
        //  when everything else fails, go straight for a random direction
        //
        if (agentAreas.isEmpty())
        {
            // A random direction is picked only once and then kept until something clears it, so
            // the agent holds a steady heading.
            if (d_seekDir == null)
                // seed from the occupant's seed and the current time
                d_seekDir = Util3D.newRandomVector(new Random(
                        me.getOcc().rseed
                        ^ Double.doubleToLongBits(kb.getCurrentSimTime())));
        }
        else
        {
            // to select the direction, use a combination of the directions
            // from the various doorways.
            Vector2d doorDir = new Vector2d(0.0, 0.0);
            for (DoorArea a: agentAreas)
            {
                Point3d p1 = a.door.v1().p;
                Point3d p2 = a.door.v2().p;
                double distSq = Inter2D.distSqToNearestPtOnLineSeg(
                        p1.x, p1.y, p2.x, p2.y,
                        me.getPos().x, me.getPos().y);
                // Closer than the agent's radius means it is nearly on the doorway line, where the
                // direction from the center would be unstable.
                if (distSq < me.getRadius()*me.getRadius())
                {
                    // agent is basically touching the doorway, so prefer going
                    // straight into the room.
                    doorDir.add(a.inDir);
                }
                else
                {
                    // otherwise head away from the doorway's center
                    Vector2d inDir = new Vector2d(
                            me.getPos().x - a.center.x,
                            me.getPos().y - a.center.y);
                    // If the agent stands exactly on an area's center this vector has zero length,
                    // and normalizing it gives NaN.
                    inDir.normalize();
                    doorDir.add(inDir);
                }
            }

            double doorDirMag = Util2D.safeNormalize(doorDir, 1e-06);
            if (doorDirMag != 0.0)
            {
                // if the combined direction points out of the room through a
                // doorway area the agent is in, discard it.
                for (DoorArea a: agentAreas)
                {
                    // A negative dot product means the summed direction runs against this
                    // doorway's inward direction, that is, back out through it.
                    if (a.contains(me) && a.inDir.dot(doorDir) < 0)
                    {
                        doorDirMag = 0.0;
                        break;
                    }
                }
            }

            if (doorDirMag == 0.0)
            {
                // build the new direction from the directions into the room
                // through the doorways
                doorDir = new Vector2d(0.0, 0.0);
                for (DoorArea a: agentAreas)
                    doorDir.add(a.inDir);

                // Opposite doorways, for example two facing each other across a narrow room, can
                // sum inward directions to zero length.
                doorDirMag = Util2D.safeNormalize(doorDir, 1e-06);
                if (doorDirMag == 0.0)
                {
                    // the directions cancel out, so pick a random direction,
                    // seeded from the occupant's seed and the current time.
                    doorDir = Util2D.newRandomVec2D(new Random(
                            me.getOcc().rseed
                            ^ Double.doubleToLongBits(kb.getCurrentSimTime())));
                }
            }
            // Stored so later calls keep this heading while the agent stays outside every door
            // area.
            d_seekDir = new Vector3d(doorDir.x, doorDir.y, 0.0);
        }

        return Util.generateSeekCurve(kb, me,
                new LineSeg3D(me.getPos(),
                        Util3D.add(me.getPos(), d_seekDir)),
                EdgeFilters.rejectAllDangerous(me.getOcc().obeyOnewayDoors));
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent)
    {
        return null;
    }

    @Override
    public void init(KB kb, OccInfo info, IParametric3D curve)
    {
        ANode centerNode = info.oa.getOcc().curNode;
        // Splitting areas here freezes them for this step; getWeights, getSeparation and getCost
        // all read these lists.
        d_inAreas.clear();
        d_outAreas.clear();
        for (DoorArea a: getDoorAreas(centerNode, info.oa))
        {
            if (a.contains(info.oa))
                d_inAreas.add(a);
            else
                d_outAreas.add(a);
        }

        // Called after the lists are filled, in case the parent's init already reads them through
        // overridden methods.
        super.init(kb, info, curve);
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo info)
    {
        BehaviorWeights weights = super.getWeights(kb, info);
        // near a doorway in a squeezed node, don't avoid other occupants or
        // keep separation from them.
        if (d_inAreas.isEmpty() != true
                && info.oa.getOcc().nodeSqueezeFactor != 1.0)
        {
            weights.avoidOccs = 0;
            weights.seekSep = 0;
        }
        return weights;
    }

    @Override
    public IdleSeparation getSeparation(KB kb, OccAgent agent)
    {
        // the agent is caring about the doorways as well as other similar
        // agents, and should thus only use idle separation if it isn't
        // anywhere near the door
        if (d_inAreas.isEmpty() != true)
            return new IdleSeparation(false, 0.0);

        return new IdleSeparation(kb, agent, true);
    }

    @Override
    public double[]
    getCost(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo,
            Vector3d seekVec, Vector3d dir)
    {
        double[] inCost = super.getCost(kb, info, senses, seekInfo, seekVec,
                dir);

        // Only the door areas the agent is outside of are charged; an area it already stands in
        // never blocks moves.
        double cost = getDirCost(kb, info, d_outAreas, dir);

        // take the max cost
        return new double[]{Math.max(inCost[0], cost), inCost[1]};
    }

    /**
     * Calculates the cost of moving in the given direction with respect to
     * the given door areas.
     */
    private double getDirCost(KB kb, OccInfo info, List<DoorArea> list,
                              Vector3d vel)
    {
        Point2d position = to2d(info.oa.getPos());

        // stopping distances at the current and the maximum velocity
        double distPerStepCurr = 0.0;
        double distPerStepMax = 0.0;
        // With no door areas the stopping distances are never computed, because the loop in the
        // helper has nothing to check.
        if (list.isEmpty() != true)
        {
            double maxStopAccel = info.oa.getMaxStopAccel(kb);
            distPerStepCurr = OccAgent.calcStopDist(info.cache.currVel,
                    maxStopAccel);
            distPerStepMax = OccAgent.calcStopDist(info.cache.maxVel,
                    maxStopAccel);
        }

        return getDirCost(kb, info, list, vel, position,
                distPerStepCurr, distPerStepMax);
    }

    /**
     * This is the helper method for <code>getDirCost()</code>. It is
     * separated out because the distPerStepCurr and related variables are
     * constant for any iteration through the directions.
     */
    private double getDirCost(KB kb, OccInfo info, List<DoorArea> list,
                              Vector3d vel, Point2d position,
                              double distPerStepCurr, double distPerStepMax)
    {
        if (vel == null)
            return 0.5;

        Vector2d dir = new Vector2d(vel.x, vel.y);
        dir.normalize();

        double maxPenalty = 0.0;
        for (DoorArea a: list)
        {
            double[] intersectionT =
                Inter2D.lineCircleIsect(position.x, position.y,
                        dir.x, dir.y, a.center.x, a.center.y,
                        a.radius, 1e-06);

            // skip if the direction misses the door area entirely, or the
            // area lies behind the agent.
            if (intersectionT == null)
                continue;
            else if (intersectionT[1] <= 0.0)
                continue;

            // penalty for using this direction increases linearly to a maximum
            // as the agent's position approaches the doorway.
            assert intersectionT[0] >= 0;
            // Linear in the distance to the near crossing: 0 at the stopping distance for maximum
            // speed, 1 at the stopping distance for current speed. With max 4 and current 2, a
            // crossing 3 away gives 0.5.
            double penalty =
                KnownFuncs.linInterp(distPerStepMax, 0,
                                     distPerStepCurr, 1,
                                     intersectionT[0]);

            // clamp between 0 and 1 to make calculations easier
            penalty = InvSteerUtil.clampCost(penalty);

            // The closest threat dominates; penalties are not summed across areas.
            if (penalty > maxPenalty)
                maxPenalty = penalty;
        }

        return maxPenalty;
    }

    /**
     * Static constructor method which calculates the list of door areas.
     */
    public static List<DoorArea> getDoorAreas(ANode centerNode, OccAgent me)
    {
        List<DoorArea> areas = new ArrayList<DoorArea>(
                centerNode.getDoorEdges().size());
        for (WingedEdge door: centerNode.getDoorEdges())
        {
            // make sure we consider only doorways that the agent could cross
            if (isAvoidDoor(door, centerNode))
                areas.add(getDoorArea(centerNode, door, me));
        }
        return areas;
    }

    /**
     * Tests if the given doorway should be avoided by an agent from the given
     * node.
     */
    private static boolean isAvoidDoor(WingedEdge door, ANode agentNode)
    {
        // ignore edges where we can't get through
        if (door.isExit() || door.data.node.isClosed())
            return false;

        ANode n1 = door.getNode1();
        ANode n2 = door.getNode2();

        boolean mightCross;

        // doorway must be part of current node
        mightCross = n1 == agentNode || n2 == agentNode;

        // doorway must lead someplace else, not back to self through an inside
        // edge
        mightCross = mightCross && n1 != n2;

        return mightCross;
    }

    private static DoorArea
    getDoorArea(ANode center, WingedEdge door, OccAgent me)
    {
        // check if the room is the door's first node
        boolean inDirPos = door.getNode1() == center;

        // direction along the doorway, oriented by the side the room is on
        Vector3d exitDir;
        if (inDirPos)
            exitDir = Util3D.vector(door.base.n1.p, door.base.n2.p);
        else
            exitDir = Util3D.vector(door.base.n2.p, door.base.n1.p);
        // rotate the direction along the doorway pi/2 radians to
        // get the direction into the room
        Vector2d inDir = new Vector2d(-exitDir.y, exitDir.x);
        inDir.normalize();

        // find middle of doorway
        Point2d p = getMidPoint2d(door);

        // radius of circle we center on the doorway's midpoint
        double radius = 0.5 * Math.sqrt(lengthSq2d(door))
                        + (me.getOcc().comfortDist + me.getCollisionRadius());

        return new DoorArea(door, p, radius, inDir, inDirPos);
    }

    /** Function to get the squared length of an edge in the X-Y plane. */
    private static double lengthSq2d(WingedEdge e)
    {
        double dx = e.base.n1.p.x-e.base.n2.p.x;
        double dy = e.base.n1.p.y-e.base.n2.p.y;
        return dx*dx + dy*dy;
    }

    /** Function to calculate the midpoint of an edge's projection onto the XY
     * plane.  The z-axis is assumed to be "up".
     */
    private static Point2d getMidPoint2d(WingedEdge e)
    {
        return new Point2d(
                (e.base.n1.p.x + e.base.n2.p.x)*0.5,
                (e.base.n1.p.y + e.base.n2.p.y)*0.5);
    }

    /** Private function to convert a 3D point to a 2D point. */
    private static Point2d to2d(Point3d p)
    {
        return new Point2d(p.x, p.y);
    }

}
