package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * A note of an agent's progress, compared with an earlier note by the stuck check.
 */
public interface IProgressNote extends Serializable {
	/** A note that always reports progress. */
	static final IProgressNote PROGRESSING = (kb, agent, earlier) -> true;

	/**
	 * Called on the current note with one taken earlier; true means enough progress since then.
	 */
	boolean isMakingProgress(KB kb, OccAgent agent, IProgressNote earlier);
}
