package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;

/**
 * A source of a target point on the mesh, fixed or moving.
 */
public interface ITpSource extends Serializable {

	/**
	 * The current target, or null if there is none. kb may be null; a source that needs the KB
	 * then uses the one it was made with.
	 */
	TriPoint get(KB kb);

	/**
	 * Always yields the same point, which may be null.
	 */
	public static class ConstTpSource implements ITpSource {
		private static final long serialVersionUID = 1L;
		/**
		 * May be null, in which case get always returns null.
		 */
		private final TriPoint d_tp;

		public ConstTpSource(TriPoint tp) {
			d_tp = tp;
		}

		@Override
		public TriPoint get(KB kb) {
			return d_tp;
		}
	}

	/**
	 * Follows an occupant. The index is the occupant's position in the KB agent order
	 * (KB.getOccs()), resolved lazily because the occupants do not exist yet when profiles are
	 * parsed.
	 */
	public static class AgentTpSource implements ITpSource {
		private static final long serialVersionUID = 1L;
		private final KB d_kb;
		private final int d_occIndex;

		public AgentTpSource(KB kb, int occIndex) {
			d_kb = kb;
			d_occIndex = occIndex;
		}

		@Override
		public TriPoint get(KB kb) {
			// A null kb falls back to the KB given at construction.
			List<OccAgent> occs = (kb != null ? kb : d_kb).getOccs();
			// An index outside the current occupant list, such as -1 or one past the end, yields
			// no target instead of an exception.
			if (d_occIndex < 0 || d_occIndex >= occs.size()) return null;
			return occs.get(d_occIndex).getLoc();
		}
	}
}
