package inferno.vis.rend;

import inferno.sim.KB;

import java.util.List;

import javax.vecmath.Point3d;

/**
 * Turns all model objects of one class in a frame into primitives.
 */
public abstract class ARend<T>
	{
	private static final int DISC_SEGMENTS = 16;

	/**
	 * Appends the primitives of objs to out. It runs while the engine waits, so it may read the
	 * model freely.
	 */
	public abstract void add(KB kb, List<T> objs, List<Prim> out);

	protected static float[] rgba(double r, double g, double b, double a)
		{
		return new float[] { (float) r, (float) g, (float) b, (float) a };
		}

	/**
	 * A fan (for GL_TRIANGLE_FAN) of a disc around (x, y).
	 */
	protected static double[] disc(double x, double y, double r)
		{
		// The centre, then DISC_SEGMENTS + 1 rim points, the last repeating the first to close the
		// fan: 16 segments give 18 points, 36 values.
		double[] xy = new double[2 * (DISC_SEGMENTS + 2)];

		xy[0] = x;
		xy[1] = y;

		for (int i = 0; i <= DISC_SEGMENTS; i++)
			{
			double a = 2 * Math.PI * i / DISC_SEGMENTS;

			xy[2 * i + 2] = x + r * Math.cos(a);
			xy[2 * i + 3] = y + r * Math.sin(a);
			}

		return xy;
		}

	/**
	 * The plan coordinates of points.
	 */
	protected static double[] xy(Point3d... pts)
		{
		double[] xy = new double[2 * pts.length];

		for (int i = 0; i < pts.length; i++)
			{
			xy[2 * i] = pts[i].x;
			xy[2 * i + 1] = pts[i].y;
			}

		return xy;
		}

	/**
	 * A colour from green (t = 0) through yellow to red (t >= 1).
	 */
	protected static float[] ramp(double t, double alpha)
		{
		t = Math.max(0, Math.min(1, t));

		// t = 0 gives (0, 1, 0) green, t = 0.5 gives (1, 1, 0) yellow, and t = 1 gives (1, 0, 0)
		// red.
		return rgba(Math.min(1, 2 * t), Math.min(1, 2 * (1 - t)), 0, alpha);
		}
	}
