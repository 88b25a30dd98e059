package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.HashSet;

/**
 * Helpers shared by the goals.
 */
public class GoalUtil {
	private GoalUtil() { }

	/** An order-independent hash: the sum of the element hashes. */
	public static int setHashCode(Collection<?> c) {
		int h = 0;
		for (Object o : c)
			if (o != null) h += o.hashCode();
		return h;
	}

	/** True if both hold the same elements, order ignored. */
	public static boolean setsEqual(Collection<?> a, Collection<?> b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		return new HashSet<Object>(a).equals(new HashSet<Object>(b));
	}

	/** A progress note for a seeking agent. */
	public static IProgressNote getSeekProgress(KB kb, OccAgent agent) {
		// GAP #5
		throw new UnsupportedOperationException();
	}

	/** True if the two goal regions overlap; false when either goal is null. */
	public static boolean overlap(KB kb, OccAgent a, ISeekGoal aGoal, OccAgent b, ISeekGoal bGoal) {
		if (aGoal == null || bGoal == null) return false;
		// GAP #5
		throw new UnsupportedOperationException();
	}

	/** The remaining path distance to the goal of an agent that follows a path. */
	public static double distToGoal(OccAgent agent) {
		// GAP #5
		throw new UnsupportedOperationException();
	}
}
