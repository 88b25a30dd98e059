/*
 * A goal that is met once the agent's current node is one of a given collection of rooms. It acts
 * as its own instance, since begin returns this. Steering plans toward the rooms with a
 * locally-quickest planner that estimates local time from queue sizes. In reactive mode the
 * planner feeds a mesh-navigated seek; otherwise it feeds MoveToGoal. hashCode and equals both go
 * through GoalUtil's set helpers over the room collection.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class RoomGoal implements ISeekGoal, IGoalInstance, Serializable {
	private static final long serialVersionUID = 3650842319151241671L;
	private final Collection<ANode> d_rooms;

	public RoomGoal(Collection<ANode> rooms) {
		d_rooms = rooms;
	}

	@Override public int hashCode() {
		return -1883596 + GoalUtil.setHashCode(d_rooms);
	}

	@Override public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof RoomGoal)) return false;
		RoomGoal g = (RoomGoal)obj;
		return GoalUtil.setsEqual(d_rooms, g.d_rooms);
	}

	/**
	 * A goal is urgent as soon as any of its rooms has an elevator level set.
	 */
	@Override public boolean isUrgent(KB kb, OccAgent agent) {
		for (ANode n : d_rooms)
			if (n.getElevatorLevel() != null) return true;
		return false;
	}

	@Override public IGoalInstance begin(KB kb, OccAgent agent) {
		return this;
	}

	public Collection<ANode> getRooms() {
		return d_rooms;
	}

	@Override public TriPoint getSeekPoint(KB kb, OccAgent agent) {
		// If the agent already stands in a target room, that room is used; otherwise the first
		// room in iteration order is used. With an empty collection, iterator().next() throws
		// NoSuchElementException.
		ANode targ;
		if (d_rooms.contains(agent.getOcc().curNode))
			targ = agent.getOcc().curNode;
		else
			targ = d_rooms.iterator().next();
		// A null room or an empty mesh yields no seek point. Otherwise the point is the center of
		// the mesh's first triangle.
		if (targ == null) return null;
		List<Tri> mesh = targ.getMesh();
		if (mesh.isEmpty()) return null;
		Tri first = mesh.get(0);
		return new TriPoint(first, first.center);
	}

	/**
	 * Each call builds a new target and planner, so no planning state is kept between calls.
	 */
	public IPathPlanner getPathPlanner(KB kb, OccAgent agent) {
		RoomTarget target = new RoomTarget(d_rooms);
		return new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), target);
	}

	@Override public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent) {
		IPathPlanner pathplan = getPathPlanner(kb, agent);
		if (kb.getParams().reactive_steering)
			return new NavigateMesh(new Seek(kb, agent, pathplan, false));
		else
			return new MoveToGoal(kb, agent, pathplan);
	}

	/**
	 * Only the agent's current node is checked, so reaching any one room satisfies the goal.
	 */
	@Override public boolean isReached(KB kb, OccAgent agent) {
		return d_rooms.contains(agent.getOcc().curNode);
	}

	@Override public void doorCrossed(OccAgent agent, DoorQueue queue) { }

	/**
	 * Wandering is limited to these rooms, and WanderRoomSafe also gets the rooms and a fresh path
	 * planner.
	 */
	@Override public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
		WanderRoom iSeek = new WanderRoom(kb, agent, getRooms());
		IPathPlanner pathplan = getPathPlanner(kb, agent);
		return new WanderRoomSafe(iSeek, getRooms(), pathplan);
	}

	/**
	 * A point counts as inside when the room owning its triangle is in the collection.
	 */
	@Override public boolean contains(TriPoint tp) {
		return d_rooms.contains(tp.tri.node);
	}

	@Override public IProgressNote getProgress(KB kb, OccAgent agent) {
		return GoalUtil.getSeekProgress(kb, agent);
	}

	@Override public void end(KB kb, OccAgent agent) { }
}
