package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

/**
 * A wandering behavior implementation
 *
 */
public class Wander implements ISeekCalc, Serializable
{
    static final long serialVersionUID = 1L;

    @Override
    public void doorCrossed(double time, OccAgent agent, DoorQueue queue)
    {
        // do nothing
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo info)
    {
        return new BehaviorWeights();
    }

    @Override
    public IdleSeparation getSeparation(KB kb, OccAgent agent)
    {
        return new IdleSeparation(kb, agent, true);
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent)
    {
        // No path to follow; the seek curve is rebuilt from the facing direction each time
        // instead.
        return null;
    }

    @Override
    public boolean isSeeking(KB kb, OccInfo info, SeekCurve seekCurve)
    {
        return false;
    }

    @Override
    public double getSensingFOV(KB kb, OccInfo info)
    {
        // Senses in a full circle, since a wandering agent has no preferred heading to favour.
        return 2*Math.PI;
    }

    @Override
    public SeekCurve
    generateSeekCurve(KB kb, OccAgent agent) throws LostException
    {
        // seek straight ahead along the direction the agent is facing,
        // accepting every edge
        return Util.generateSeekCurve(kb, agent,
                new LineSeg3D(agent.getPos(),
                        Util3D.add(agent.getPos(), agent.getDirFacing())),
                EdgeFilters.acceptAll());
    }

    @Override
    public void init(KB kb, OccInfo info, IParametric3D curve)
    {
        // do nothing - getSeekDirs() generates the desired directions
        // regardless of the seek curve
    }

    @Override
    public Vector3d[]
    getSeekDirs(KB kb, OccInfo info, SeekInfo seekInfo,
            IdleSeparation separation)
    {
        // this ignores all input and samples directions all around the
        // agent, relative to the direction it is facing
        double[] seekAngles = new double[]{
                Double.NaN, 0.0, Math.toRadians(-45),
                Math.toRadians(45), Math.toRadians(-90),
                Math.toRadians(90),
                Math.toRadians(-135), Math.toRadians(135),
                Math.toRadians(180)
        };
        return InvSteerUtil.generateSampleDirs(kb, info.oa,
                info.oa.getDirFacing(), seekAngles);
    }

    @Override
    public double[]
    getCost(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo,
            Vector3d seekVec, Vector3d dir)
    {
        // no direction cost, and the maximum velocity as speed
        return new double[]{0.0, info.cache.maxVel};
    }

    @Override
    public boolean
    isDirectionAllowed(KB kb, OccAgent agent, Vector3d seekVec, Vector3d dir)
    {
        // Any direction is allowed, so this behavior never confines the agent.
        return true;
    }
}
