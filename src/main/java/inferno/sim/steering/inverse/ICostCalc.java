package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * An extra cost component of NavigateMesh. Implementations are Serializable.
 */
public interface ICostCalc {

	/**
	 * The sensing radius this component needs.
	 */
	double getOccSensingRadius(KB kb, OccAgent oa);

	/**
	 * Set-up for each step.
	 */
	void init(KB kb, OccInfo info, SeekInfo seekInfo, Senses senses);

	/**
	 * @param dir the candidate direction, or null to stay
	 * @return {cost, maxVel}
	 */
	double[] getCost(KB kb, OccAgent oa, Senses senses, SeekInfo seekInfo, Vector3d dir);
}
