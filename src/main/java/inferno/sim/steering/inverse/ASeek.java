/*
 * Supplies the shared speed, direction-sampling and cost logic for seek calculators that follow a
 * parametric curve, either arriving at its end or simply path-following. init() computes a seek
 * speed once per curve, and getCost() later returns that speed for any sampled direction within 90
 * degrees of the seek vector. getSeekDirs() decides whether all-around travel is allowed and
 * stores that in d_travel360, which isDirectionAllowed() then reads, so the two share state across
 * a steering step. Slowness is measured as the current velocity's fraction of the agent's maximum
 * velocity.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Common functionality for path-following seek behaviors.
 */
public abstract class ASeek implements ISeekCalc, Serializable
{
    //======================================================================================================================
    // Constants

    static final long   serialVersionUID = 1L;


    //======================================================================================================================
    // Data

    /** Whether we arrive or just path-follow (depending on child class). */
    private final boolean   d_arrive;

    /** Whether to travel in all directions or only forward circle. */
    private boolean         d_travel360;

    /** Speed used when seeking, computed in init(). */
    private double          d_seekSpeed;


    //======================================================================================================================
    // ISeekCalc implementation

    public ASeek(KB kb,
                 OccAgent oa,
                 boolean arrive)
    {
        d_arrive = arrive;
        // Until init() runs the seek speed stays zero, so getCost() would report zero speed for
        // forward directions.
        d_seekSpeed = 0.0f;
    }


    @Override
    public void doorCrossed(double unblockTime, OccAgent oa, DoorQueue doorQueue)
    {
    }


    @Override
    public void init(KB kb,
                     OccInfo occInfo,
                     IParametric3D parametricCurve)
    {
        // Cached here because getCost() is called for many sampled directions and reuses the same
        // value.
        d_seekSpeed = calcSeekSpeed(kb, occInfo, parametricCurve);
    }


    protected double calcSeekSpeed(KB kb, OccInfo occInfo, IParametric3D parametricCurve)
    {
        double seekSpeed;

        if (d_arrive)
        {
            // Arrive mode: the speed is capped by what still lets the agent stop within the
            // remaining curve length.
            double dist = parametricCurve.length();
            double currVel = occInfo.cache.currVel;
            double maxAccel = occInfo.oa.getMaxStartAccel(kb);
            seekSpeed = InvSteerUtil.getMaxVelToStop(kb, occInfo, dist, currVel);

            if (seekSpeed > currVel)
            {
                // accelerating - no seek speed if the speed-up would take less than the reaction time
                double speedUpTime = OccAgent.calcSpeedupTime(currVel, seekSpeed, maxAccel);

                // If reaching the faster speed would take less than the occupant's reaction time
                // (tolerance 1e-6), the agent is given zero speed rather than a brief speed-up.
                if (theUtil.lt(speedUpTime, occInfo.oa.getOcc().reacTime, 0.000001))
                {
                    seekSpeed = 0.0f;
                }
            }
        }
        else
        {
            // Path-follow mode ignores curve length and always seeks at the cached maximum
            // velocity.
            seekSpeed = occInfo.cache.maxVel;
        }

        return(seekSpeed);
    }


    @Override
    public IdleSeparation getSeparation(KB kb, OccAgent occAgent)
    {
        return(new IdleSeparation(kb, occAgent, false));
    }


    @Override
    public double getSensingFOV(KB kb, OccInfo occInfo)
    {
        // A moving agent that is not slow senses only a half circle (pi radians); a waiting or
        // slow agent senses the full circle.
        return !occInfo.oa.isWaiting() && !isSlow(kb, occInfo) ? Math.PI : 2.0*Math.PI;
    }


    @Override
    public boolean isSeeking(KB kb, OccInfo occInfo, SeekCurve seekCurve)
    {
        // In arrive mode the agent counts as seeking only while the curve tangent at its start is
        // longer than the 1e-9 squared-length threshold; a degenerate curve means it has arrived.
        if (!d_arrive) return(true);

        Vector3d vec = seekCurve.curve.getTangent(0.0);
        if (theUtil.gt0(vec.lengthSquared(), 0.000000001))
        {
            return true;
        }

        return false;
    }


    @Override
    public Vector3d[] getSeekDirs(KB kb, OccInfo occInfo, SeekInfo seekInfo, IdleSeparation separation)
    {
        // Stored so that isDirectionAllowed() uses the same forward-only or all-around decision as
        // the sampled directions.
        d_travel360 = getTravel360(kb, occInfo, separation);

        Vector3d seekVec = seekInfo.seekCurve.getTangent(0.0);
        // safeNormalize() returns zero for a vector too short to normalize, in which case the
        // agent's facing direction replaces it.
        if (Util3D.safeNormalize(seekVec, 0.000000001) == 0.0)
        {
            // no seek direction - use current facing
            seekVec = occInfo.oa.getDirFacing();
        }

        double[] angles;

        double seekZeroAngle = Double.NaN;
        double arriveZeroAngle = Double.NaN;
        // Exactly one of the first two angle slots becomes zero, chosen by seekInfo.seeking; the
        // other stays NaN.
        if (!seekInfo.seeking)
        {
            arriveZeroAngle = 0.0f;
        }
        else
        {
            seekZeroAngle = 0.0f;
        }

        if (d_travel360)
        {
            // All-around sampling: straight ahead plus offsets every 45 degrees on both sides out
            // to 180 degrees.
            angles = new double[] { seekZeroAngle, arriveZeroAngle,
            							    Math.toRadians(-45.0), Math.toRadians(45.0),
                                            Math.toRadians(-90.0), Math.toRadians(90.0),
                                            Math.toRadians(-135.0), Math.toRadians(135.0),
                                            Math.toRadians(180.0) };
        }
        else
        {
            // Forward-only sampling keeps offsets within 60 degrees of the seek vector.
            angles = new double[] { seekZeroAngle, arriveZeroAngle,
            							    Math.toRadians(-30.0), Math.toRadians(30.0),
                                            Math.toRadians(-60.0), Math.toRadians(60.0) };
        }

        Vector3d[] seekDirs = InvSteerUtil.generateSampleDirs(kb, occInfo.oa, seekVec, angles);
        return(seekDirs);
    }


    private boolean getTravel360(KB kb,
                                 OccInfo occInfo,
                                 IdleSeparation separation)
    {
        //-- if this occ is waiting and is separating from other occs, allow 360 travel
        if (occInfo.oa.isWaiting() && separation.isSeparating())
        {
            return(true);
        }

        //-- compare this occ's priority level with that of each influencing neighbor
        for(OccAgent h : separation.getInfluencingOccs())
        {
            // Returns true as soon as one influencing neighbor has a lower priority level than
            // this occupant by compareLevels().
            if (OccPriority.compareLevels(occInfo.priority, h.getPriority(kb)) > 0)
            {
                return(true);
            }
        }

        //-- check if occupant is slow
        if (isSlow(kb, occInfo))
        {
            return(true);
        }

        return(false);
    }


    @Override
    public double[] getCost(KB kb,
                            OccInfo occInfo,
                            Senses senses,
                            SeekInfo seekInfo,
                            Vector3d seekVec,
                            Vector3d dir)
    {
        // cost is proportional to difference from optimal direction
        double val;
        double speed;

        // Both null means standing still, the cheapest option at cost zero.
        if (seekVec == null && dir == null)      // stay
        {
            val = 0.0f;
            speed = 0.0f;
        }
        else if (dir == null)                    // slow down
        {
            val = 0.5f;
            speed = 0.0f;
        }
        else if (seekVec == null)                // max vel, but with penalty
        {
            val = 0.5f;
            speed = occInfo.cache.maxVel;
        }
        else
        {
            // relative translation direction
            double angle = seekVec.angle(dir);
            // Directions within 90 degrees keep the speed cached by init().
            speed = d_seekSpeed;

            // Exactly perpendicular directions cost 0.5, matching the angle/pi value at 90
            // degrees.
            if (theUtil.eq(angle, 0.5*Math.PI, 0.000001))
            {
                // perpendicular to seek direction
                val = 0.5;
            }
            else if (angle > 0.5f*Math.PI)
            {
                // Backward directions cost more and move at maximum velocity; for example 45
                // degrees gives cost 0.25 at the seek speed, while 135 degrees gives 0.75 at
                // maxVel, and 180 degrees gives 1.0.
                val = angle / Math.PI;
                speed = occInfo.cache.maxVel;
            }
            else
            {
                val = angle / Math.PI;
            }
        }

        return(new double[] {val, speed});
    }


    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo occInfo)
    {
        return(new BehaviorWeights());
    }


    @Override
    public boolean isDirectionAllowed(KB kb,
                                      OccAgent oa,
                                      Vector3d seekVec,
                                      Vector3d vec)
    {
        if (!d_travel360 && seekVec != null && vec != null)
        {
            // A negative dot product means the candidate points away from the target, rejected
            // only when forward-only travel was chosen.
            if (vec.dot(seekVec) < 0.0f)
            {
                // no backwards away from target
                return(false);
            }
        }

        return(true);
    }


    //======================================================================================================================
    // Private methods

    private static double getSpeedFraction(KB kb, OccInfo occInfo)
    {
        double maxVel = OccAgent.getMaxVel(kb, occInfo.oa.getOcc());
        // Ratio of current velocity to the occupant's maximum velocity; 1.0 means moving at full
        // speed.
        return(occInfo.cache.currVel / maxVel);
    }


    private boolean isSlow(KB kb, OccInfo occInfo)
    {
        double speedFraction = getSpeedFraction(kb, occInfo);
        return (isSlow(occInfo.oa, speedFraction));
    }


    private boolean isSlow(OccAgent oa, double speedFraction)
    {
        // The agent is slow when that ratio is at or below the occupant's slowFactor.
        return speedFraction <= oa.getOcc().slowFactor;
    }


    private static boolean isMedium(double speedFraction)
    {
        // True for any ratio not exceeding full speed.
        return speedFraction <= 1.0;
    }
}
