/*
 * Base for goal instances that keep an agent idling at its goal: it picks a steering behavior from
 * the agent's current seek goal and the reactive-steering setting. Progress is always reported as
 * still progressing, and ending the goal does nothing.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;

public abstract class AIdleGoalInstance implements IGoalInstance, Serializable {
	static final long serialVersionUID = 1L;

	@Override
	public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent) {
		ISeekGoal dest = agent.getCurrentSeekGoal();
		if (kb.getParams().reactive_steering) {
			IGoal g = agent.getCurrentGoal();
			// While waiting to get inside, the wander area comes from the waiting goal's own
			// rooms. Wrapping them in a RoomGoal reuses its locally-quickest path planner for the
			// safe-wander fallback.
			if (g instanceof WaitUntilInsideGoal) {
				RoomGoal rg = new RoomGoal(((WaitUntilInsideGoal)g).getGoals());
				WanderRoom iSeek = new WanderRoom(kb, agent, rg.getRooms());
				IPathPlanner pathplan = rg.getPathPlanner(kb, agent);
				WanderRoomSafe safeSeek = new WanderRoomSafe(iSeek, rg.getRooms(), pathplan);
				return new NavigateMesh(safeSeek);
			}
			return new NavigateMesh(dest.getIdleSeek(kb, agent));
		}
		// Without reactive steering, the seek point is computed once here and held fixed in a
		// constant source for Arrive.
		return new Arrive(new ITpSource.ConstTpSource(dest.getSeekPoint(kb, agent)));
	}

	@Override public IProgressNote getProgress(KB kb, OccAgent agent) {
		return IProgressNote.PROGRESSING;
	}

	@Override public void end(KB kb, OccAgent agent) { }
}
