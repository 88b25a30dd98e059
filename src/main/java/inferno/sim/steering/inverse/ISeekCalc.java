package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Pluggable seek strategy. init must run before generateSeekCurve, and a null seek curve or path
 * follow means the agent is waiting.
 */
public interface ISeekCalc {
	/**
	 * Nominal actual direction to seek; maybe better to do full cost including
	 * lookahead
	 */
	//TODO reusing intermediate results
	void init(KB kb, OccInfo oi, IParametric3D curve);

	BehaviorWeights getWeights(KB kb, OccInfo oi);

	double[] getCost(KB kb, OccInfo oi, Senses s, SeekInfo seekInfo, Vector3d seekVec, Vector3d dir);

	IdleSeparation getSeparation(KB kb, OccAgent agent);

	double getSensingFOV(KB kb, OccInfo oi);

	boolean isSeeking(KB kb, OccInfo oi, SeekCurve seekCurve);

	Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep);
	
	/**
	 * Post-process a dir to see if a friend currently in the way has right of way.
	 * Good to do for turns on arrival...
	 */
	boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d seekVec, Vector3d dir);

	void doorCrossed(double currTime, OccAgent agent, DoorQueue doorQ);

	/**
	 * Must be called after init. Updates seekCurve and (if initially at the
	 * destination) seekWaiting.
	 * 
	 * @return null for waiting
	 */
	SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

	/**
	 * @return null for waiting
	 */
	PathFollow getPathFollow(OccAgent oa);
}
