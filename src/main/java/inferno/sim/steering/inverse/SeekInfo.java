package inferno.sim.steering.inverse;

import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

/**
 * What the agent seeks this step: the seek curve, the path filter that goes with it, and whether
 * it is seeking at all.
 */
public class SeekInfo {
	public final IParametric3D seekCurve;
	public final Predicate<PathChange> transientPathFilter;
	public final boolean seeking;

	/**
	 * Holds the references as given; nothing is checked or copied.
	 */
	public SeekInfo(IParametric3D seekCurve, Predicate<PathChange> transientPathFilter, boolean seeking) {
		this.seekCurve = seekCurve;
		this.transientPathFilter = transientPathFilter;
		this.seeking = seeking;
	}
}
