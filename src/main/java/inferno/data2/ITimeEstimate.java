package inferno.data2;

import java.io.Serializable;

/**
 * How long a state (a closed door) lasts.
 */
public interface ITimeEstimate extends Serializable {
	/** No end; an enum so that it stays the same object across a snapshot. */
	static final ITimeEstimate FOREVER = Forever.INSTANCE;

	static enum Forever implements ITimeEstimate {
		/**
		 * Deserializing an enum returns this same constant, so == FOREVER still works after a
		 * snapshot is restored.
		 */
		INSTANCE
	}
}
