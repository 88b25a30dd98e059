package inferno.vis.rend;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

/**
 * Renderer of occupant agents: a disc of the agent's radius in its colour, with a line in its
 * facing direction; finished agents are not drawn.
 */
public class RendOccAgent extends ARend<OccAgent>
	{
	/** Layer key: the occupants. */
	public interface OCC_FILTER { }

	/** Layer key: colouring by priority, from green (lowest in the frame) to red (highest). */
	public interface COLOR_PRIORITY_FILTER { }

	/** Layer key: the full planned path. */
	public interface FULL_PATH_FILTER { }

	private static final float[] FACING = rgba(0, 0, 0, 1);
	private static final float[] PATH = rgba(0.8, 0, 0.8, 1);

	public void add(KB kb, List<OccAgent> agents, List<Prim> out)
		{
		List<OccAgent> live = new ArrayList<>();

		for (OccAgent oa : agents)
			if (!oa.isDone())
				live.add(oa);

		// Only agents still running are ranked, so finished ones do not stretch the colour range.
		double[] prios = new double[live.size()];

		for (int i = 0; i < prios.length; i++)
			prios[i] = live.get(i).getPriority(kb);

		double[] sorted = prios.clone();
		Arrays.sort(sorted);

		for (int i = 0; i < prios.length; i++)
			{
			OccAgent oa = live.get(i);
			Point3d p = oa.getPos();
			Vector3d v = oa.getVel();
			Vector3d f = oa.getDirFacing();
			double r = oa.getRadius();
			Color3b c = oa.getOcc().visColor;
			// Rank is the place in the sorted priorities over n − 1: priorities 3, 1, 2 give 3 the
			// rank 2/2 = 1, red. A lone agent is red. Equal priorities may get any one of their
			// places.
			double rank = sorted.length < 2 ? 1 : (double) Arrays.binarySearch(sorted, prios[i]) / (sorted.length - 1);

			out.add(new Prim(GL11.GL_TRIANGLE_FAN, oa, disc(p.x, p.y, r),
				rgba((c.x & 0xff) / 255.0, (c.y & 0xff) / 255.0, (c.z & 0xff) / 255.0, 1), OCC_FILTER.class)
				.velocity(v.x, v.y));
			// Drawn after the colour disc, so it covers it when the priority layer is shown.
			out.add(new Prim(GL11.GL_TRIANGLE_FAN, oa, disc(p.x, p.y, r), ramp(rank, 1),
				OCC_FILTER.class, COLOR_PRIORITY_FILTER.class).velocity(v.x, v.y));
			out.add(new Prim(GL11.GL_LINES, oa, new double[] { p.x, p.y, p.x + f.x * r, p.y + f.y * r }, FACING,
				OCC_FILTER.class).size(2).velocity(v.x, v.y));

			// Waiting agents get no path. The path starts at the agent's position and has no
			// velocity, so it stays put while the discs animate.
			if (!oa.isWaiting())
				{
				List<Point3d> path = new ArrayList<>();

				path.add(p);
				oa.getPathFollow().getSeekPoints(kb, p, Double.POSITIVE_INFINITY, false, true, path);
				out.add(new Prim(GL11.GL_LINE_STRIP, oa, xy(path.toArray(new Point3d[0])), PATH,
					FULL_PATH_FILTER.class).size(2));
				}
			}
		}
	}
