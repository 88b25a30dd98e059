package inferno.test;

import inferno.sim.KB;

/**
 * Holder of the hook that lets a test change a freshly loaded KB.
 */
public class Tweaks
	{
	/**
	 * Changes a freshly loaded KB.
	 */
	public interface ITweak
		{
		/**
		 * Changes the KB in place; nothing is returned.
		 */
		void tweak(KB kb);
		}
	}
