package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Helpers shared by the goals.
 */
public class GoalUtil {
	/** The fall of the distance to goal, in m, that counts as progress. */
	private static final double MIN_PROGRESS = 0.1;

	private GoalUtil() { }

	/** The distance to goal of a seeking agent while it runs one goal. */
	private static class SeekProgress implements IProgressNote {
		private static final long serialVersionUID = 1L;
		private final int d_goalIx;
		private final double d_dist;

		SeekProgress(int goalIx, double dist) {
			d_goalIx = goalIx;
			d_dist = dist;
		}

		/**
		 * True if the distance fell by more than MIN_PROGRESS, or if the notes cannot be compared:
		 * another goal, or no route in either.
		 */
		@Override public boolean isMakingProgress(KB kb, OccAgent agent, IProgressNote earlier) {
			// A different kind of note, a different goal, or NaN counts as progress, so the stuck
			// check never fires across a goal change or before a first plan.
			if (!(earlier instanceof SeekProgress)) return true;
			SeekProgress e = (SeekProgress)earlier;
			if (e.d_goalIx != d_goalIx || Double.isNaN(d_dist) || Double.isNaN(e.d_dist)) return true;
			// Strictly more than 0.1 m: a fall from 5.0 to 4.95 is not progress, to 4.85 is.
			return e.d_dist - d_dist > MIN_PROGRESS;
		}
	}

	/** An order-independent hash: the sum of the element hashes. */
	public static int setHashCode(Collection<?> c) {
		int h = 0;
		for (Object o : c)
			h += o.hashCode();
		return h;
	}

	/** True if both hold the same elements, order ignored. */
	public static boolean setsEqual(Collection<?> a, Collection<?> b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		// Copied into hash sets, so repeats are ignored: [a, a, b] equals [b, a].
		return new HashSet<Object>(a).equals(new HashSet<Object>(b));
	}

	/** A progress note for a seeking agent. */
	public static IProgressNote getSeekProgress(KB kb, OccAgent agent) {
		PathFollow pf = agent.getPathFollow();
		// NaN when the agent has no path follower.
		return new SeekProgress(agent.getGoalIx(), pf == null ? Double.NaN : pf.getPathLength(agent.getPos()));
	}

	/**
	 * True if the two goal regions overlap: equal goals, room goals sharing a room, or a goal that
	 * contains the other's seek point. False when either goal is null.
	 */
	public static boolean overlap(KB kb, OccAgent a, ISeekGoal aGoal, OccAgent b, ISeekGoal bGoal) {
		if (aGoal == null || bGoal == null) return false;
		if (aGoal.equals(bGoal)) return true;
		// Room goals are compared by their rooms only, without seek points.
		if (aGoal instanceof RoomGoal && bGoal instanceof RoomGoal)
			return !Collections.disjoint(((RoomGoal)aGoal).getRooms(), ((RoomGoal)bGoal).getRooms());
		TriPoint ap = aGoal.getSeekPoint(kb, a);
		TriPoint bp = bGoal.getSeekPoint(kb, b);
		// Checked both ways, since one goal may contain the other's point but not the reverse; a
		// null seek point is skipped.
		return (bp != null && aGoal.contains(bp)) || (ap != null && bGoal.contains(ap));
	}

	/**
	 * The remaining path distance to the goal of an agent that follows a path; 0 before its first
	 * plan.
	 */
	public static double distToGoal(OccAgent agent) {
		// The agent must have a path follower; NaN reads as 0.
		double d = agent.getPathFollow().getPathLength(agent.getPos());
		return Double.isNaN(d) ? 0.0 : d;
	}
}
