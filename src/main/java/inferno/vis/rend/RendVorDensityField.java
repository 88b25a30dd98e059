package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.nmt.Face;

/**
 * Renderer of Voronoi density fields. The density of an occupant's cell is one over its area;
 * the colour goes from green (empty) to red (MAX_DENSITY and above).
 */
public class RendVorDensityField extends ARend<VorDensityField>
	{
	/** Layer key: the density sampled on a grid over the node. */
	public interface DENSITY_SUBSAMPLE { }

	/** Layer key: density per triangle of the node. */
	public interface DENSITY_TRIANGLES { }

	/** Layer key: density per Voronoi cell. */
	public interface DENSITY_VOR { }

	/** Layer key: outlines of the node's triangles. */
	public interface TRI_OUTLINE_FILTER { }

	/** Layer key: Voronoi cell outlines. */
	public interface VOR_OUTLINE_FILTER { }

	private static final double MAX_DENSITY = 4.0;
	private static final double SAMPLE_STEP = 0.25;
	private static final double ALPHA = 0.6;
	private static final float[] OUTLINE = rgba(0.2, 0.2, 0.2, 1);

	private VorDensityField.Interpolation d_interp = VorDensityField.DEF_INTERP;
	private boolean d_fastSearch = true;

	public void setInterp(VorDensityField.Interpolation interp)
		{
		d_interp = interp;
		}

	/**
	 * On: the density at a point is that of the nearest occupant's cell (which contains it, by
	 * the cells' definition); off: that of the first cell whose polygon contains the point.
	 */
	public void setFastSearch(boolean on)
		{
		d_fastSearch = on;
		}

	public void add(KB kb, List<VorDensityField> fields, List<Prim> out)
		{
		for (VorDensityField f : fields)
			{
			List<Tri> tris = new ArrayList<>();

			for (ANode n : kb.getNodes())
				if (n.getDensityField() == f)
					tris = n.getMesh();

			Cells cells = new Cells(f);

			if (!cells.sites.isEmpty())
				{
				addSubsamples(f, cells, tris, out);
				addTriangles(f, cells, tris, out);
				addCells(f, cells, out);
				}

			double[] lines = new double[tris.size() * 12];
			int k = 0;

			for (Tri t : tris)
				for (int i = 0; i < 3; i++)
					{
					lines[k++] = t.v[i].p.x;
					lines[k++] = t.v[i].p.y;
					lines[k++] = t.v[(i + 1) % 3].p.x;
					lines[k++] = t.v[(i + 1) % 3].p.y;
					}

			out.add(new Prim(GL11.GL_LINES, f, lines, OUTLINE, TRI_OUTLINE_FILTER.class));

			for (Point3d[] loop : cells.loops)
				out.add(new Prim(GL11.GL_LINE_LOOP, f, xy(loop), OUTLINE, VOR_OUTLINE_FILTER.class));
			}
		}

	private void addCells(VorDensityField f, Cells cells, List<Prim> out)
		{
		// Per-vertex density for LINEAR: the mean over the cells that share the vertex.
		Map<String, double[]> shared = new HashMap<>();

		for (int c = 0; c < cells.loops.size(); c++)
			for (Point3d p : cells.loops.get(c))
				{
				double[] s = shared.computeIfAbsent(key(p), x -> new double[2]);
				s[0] += cells.dens.get(c);
				s[1]++;
				}

		for (int c = 0; c < cells.loops.size(); c++)
			{
			Point3d[] loop = cells.loops.get(c);
			double d = cells.dens.get(c);

			if (d_interp == VorDensityField.Interpolation.FLAT)
				{
				out.add(new Prim(GL11.GL_POLYGON, f, xy(loop), color(d), DENSITY_VOR.class));
				continue;
				}

			Point3d[] fan = new Point3d[loop.length + 2];
			float[] rgba = new float[4 * fan.length];

			fan[0] = cells.sites.get(c);
			System.arraycopy(color(d), 0, rgba, 0, 4);

			for (int i = 0; i <= loop.length; i++)
				{
				fan[i + 1] = loop[i % loop.length];
				double[] s = shared.get(key(fan[i + 1]));
				System.arraycopy(color(s[0] / s[1]), 0, rgba, 4 * (i + 1), 4);
				}

			out.add(new Prim(GL11.GL_TRIANGLE_FAN, f, xy(fan), rgba, DENSITY_VOR.class));
			}
		}

	private void addTriangles(VorDensityField f, Cells cells, List<Tri> tris, List<Prim> out)
		{
		List<Point3d> pts = new ArrayList<>();
		List<Double> dens = new ArrayList<>();

		for (Tri t : tris)
			{
			double dc = density(cells, t.center.x, t.center.y);

			if (Double.isNaN(dc))
				continue;

			for (int i = 0; i < 3; i++)
				{
				double dv = d_interp == VorDensityField.Interpolation.FLAT ? dc : density(cells, t.v[i].p.x, t.v[i].p.y);

				pts.add(t.v[i].p);
				dens.add(Double.isNaN(dv) ? dc : dv);
				}
			}

		out.add(new Prim(GL11.GL_TRIANGLES, f, xy(pts.toArray(new Point3d[0])), colors(dens), DENSITY_TRIANGLES.class));
		}

	private void addSubsamples(VorDensityField f, Cells cells, List<Tri> tris, List<Prim> out)
		{
		List<Point3d> pts = new ArrayList<>();
		List<Double> dens = new ArrayList<>();
		double h = SAMPLE_STEP / 2;

		for (Tri t : tris)
			{
			double x0 = Math.min(t.v[0].p.x, Math.min(t.v[1].p.x, t.v[2].p.x));
			double x1 = Math.max(t.v[0].p.x, Math.max(t.v[1].p.x, t.v[2].p.x));
			double y0 = Math.min(t.v[0].p.y, Math.min(t.v[1].p.y, t.v[2].p.y));
			double y1 = Math.max(t.v[0].p.y, Math.max(t.v[1].p.y, t.v[2].p.y));

			// A grid aligned to the origin, so the samples of neighbouring triangles line up.
			for (double x = (Math.floor(x0 / SAMPLE_STEP) + 0.5) * SAMPLE_STEP; x < x1; x += SAMPLE_STEP)
				for (double y = (Math.floor(y0 / SAMPLE_STEP) + 0.5) * SAMPLE_STEP; y < y1; y += SAMPLE_STEP)
					{
					double d = inTri(t, x, y) ? density(cells, x, y) : Double.NaN;

					if (Double.isNaN(d))
						continue;

					pts.add(new Point3d(x - h, y - h, 0));
					pts.add(new Point3d(x + h, y - h, 0));
					pts.add(new Point3d(x + h, y + h, 0));
					pts.add(new Point3d(x - h, y + h, 0));

					for (int i = 0; i < 4; i++)
						dens.add(d);
					}
			}

		out.add(new Prim(GL11.GL_QUADS, f, xy(pts.toArray(new Point3d[0])), colors(dens), DENSITY_SUBSAMPLE.class));
		}

	/**
	 * The density at (x, y), or NaN outside every cell.
	 */
	private double density(Cells cells, double x, double y)
		{
		if (d_fastSearch)
			{
			int best = -1;
			double bestD = Double.POSITIVE_INFINITY;

			for (int c = 0; c < cells.sites.size(); c++)
				{
				Point3d s = cells.sites.get(c);
				double d = (s.x - x) * (s.x - x) + (s.y - y) * (s.y - y);

				if (d < bestD)
					{
					bestD = d;
					best = c;
					}
				}

			return best < 0 ? Double.NaN : cells.dens.get(best);
			}

		for (int c = 0; c < cells.loops.size(); c++)
			if (inPolygon(cells.loops.get(c), x, y))
				return cells.dens.get(c);

		return Double.NaN;
		}

	private static boolean inPolygon(Point3d[] loop, double x, double y)
		{
		boolean in = false;

		for (int i = 0, j = loop.length - 1; i < loop.length; j = i++)
			if ((loop[i].y > y) != (loop[j].y > y)
				&& x < (loop[j].x - loop[i].x) * (y - loop[i].y) / (loop[j].y - loop[i].y) + loop[i].x)
				in = !in;

		return in;
		}

	private static boolean inTri(Tri t, double x, double y)
		{
		boolean neg = false, pos = false;

		for (int i = 0; i < 3; i++)
			{
			Point3d a = t.v[i].p, b = t.v[(i + 1) % 3].p;
			double s = (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x);

			neg |= s < 0;
			pos |= s > 0;
			}

		return !(neg && pos);
		}

	private static String key(Point3d p)
		{
		return Math.round(p.x * 1e6) + "," + Math.round(p.y * 1e6);
		}

	private static float[] color(double density)
		{
		return ramp(density / MAX_DENSITY, ALPHA);
		}

	private static float[] colors(List<Double> dens)
		{
		float[] rgba = new float[4 * dens.size()];

		for (int i = 0; i < dens.size(); i++)
			System.arraycopy(color(dens.get(i)), 0, rgba, 4 * i, 4);

		return rgba;
		}

	/**
	 * The cells of a field with an area, in one order: the occupant's position, the loop and
	 * the density.
	 */
	private static class Cells
		{
		final List<Point3d> sites = new ArrayList<>();
		final List<Point3d[]> loops = new ArrayList<>();
		final List<Double> dens = new ArrayList<>();

		Cells(VorDensityField f)
			{
			for (Map.Entry<OccAgent, Face> e : f.d_occAreas.entrySet())
				{
				double area = e.getValue().getArea();

				if (area > 0)
					{
					sites.add(new Point3d(e.getKey().getPos()));
					loops.add(e.getValue().getLoop());
					dens.add(1 / area);
					}
				}
			}
		}
	}
