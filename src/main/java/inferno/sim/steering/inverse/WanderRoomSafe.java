package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Wander module that will only wander inside a "safe" room.  If the agent is
 * outside the room, it will then go back in.
 *
 */
public class WanderRoomSafe implements ISeekCalc, Serializable
{
    static final long serialVersionUID = 1L;

    /** primary wander controller */
    private final ISeekCalc d_wanderSeek;
    /** backup path planner for use when the agent is outside the rooms */
    private final IPathPlanner d_backupPathPlanner;
    /** set of rooms we can wander in with the primary seek */
    private final Collection<ANode> d_rooms;

    /** backup controller to use when we have to get back into the room */
    private ISeekCalc d_backupSeek;

    public WanderRoomSafe(ISeekCalc wanderSeek,
                          Collection<ANode> rooms,
                          IPathPlanner backupPathPlanner)
    {
        d_wanderSeek = wanderSeek;
        d_backupPathPlanner = backupPathPlanner;
        d_rooms = rooms;
    }

    /** returns the currently active seek controller */
    private ISeekCalc getSeek()
    {
        if (d_backupSeek != null)
            return d_backupSeek;
        else
            return d_wanderSeek;
    }

    @Override
    public void doorCrossed(double time, OccAgent agent, DoorQueue queue)
    {
        getSeek().doorCrossed(time, agent, queue);
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent)
    {
        return getSeek().getPathFollow(agent);
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent)
            throws LostException
    {
        ANode centerNode = agent.getOcc().curNode;
        boolean inRoom = d_rooms.contains(centerNode);

        // A backup seek is built once, on the first step outside the rooms, and reused until the
        // agent is back in.
        if (inRoom == false && d_backupSeek == null)
        {
            // we're outside the rooms, so build a seek controller that
            // will get back in
            d_backupSeek = new Seek(kb, agent, d_backupPathPlanner, false);
        }
        else if (inRoom && d_backupSeek != null)
        {
            // we're back in the room, so again fall back to the basic wander
            // controller.
            d_backupSeek = null;
        }

        // The switch above happens before this call, so this step already uses the right
        // controller.
        return getSeek().generateSeekCurve(kb, agent);
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo info)
    {
        return getSeek().getWeights(kb, info);
    }

    @Override
    public void init(KB kb, OccInfo info, IParametric3D curve)
    {
        // init and every other delegating call go to whichever controller the last
        // generateSeekCurve chose.
        getSeek().init(kb, info, curve);
    }

    @Override
    public boolean isSeeking(KB kb, OccInfo info, SeekCurve seekCurve)
    {
        return getSeek().isSeeking(kb, info, seekCurve);
    }

    @Override
    public IdleSeparation getSeparation(KB kb, OccAgent agent)
    {
        return getSeek().getSeparation(kb, agent);
    }

    @Override
    public double getSensingFOV(KB kb, OccInfo info)
    {
        return getSeek().getSensingFOV(kb, info);
    }

    @Override
    public Vector3d[]
    getSeekDirs(KB kb, OccInfo info, SeekInfo seekInfo,
            IdleSeparation separationResult)
    {
        return getSeek().getSeekDirs(kb, info, seekInfo, separationResult);
    }

    @Override
    public boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d seekVec,
            Vector3d dir)
    {
        return getSeek().isDirectionAllowed(kb, agent, seekVec, dir);
    }

    @Override
    public double[]
    getCost(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo,
            Vector3d seekVec, Vector3d dir)
    {
        return getSeek().getCost(kb, info, senses, seekInfo, seekVec, dir);
    }
}
