package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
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
	/** Layer key of GLWindow's (hidden there); this renderer draws nothing on it. */
	public interface DENSITY_SUBSAMPLE { }

	/** Layer key: density per triangle of the node, flat or interpolated (setInterp). */
	public interface DENSITY_TRIANGLES { }

	/** Layer key: density per Voronoi cell. */
	public interface DENSITY_VOR { }

	/** Layer key of GLWindow's (hidden there); this renderer draws nothing on it. */
	public interface TRI_OUTLINE_FILTER { }

	/** Layer key: Voronoi cell outlines. */
	public interface VOR_OUTLINE_FILTER { }

	/**
	 * Cells of 0.25 m² or less reach 4 per m² and show full red.
	 */
	private static final double MAX_DENSITY = 4.0;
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
			Cells cells = new Cells(f);

			// A field with no cell of positive area draws nothing, so the nearest-site search
			// below always finds a site.
			if (cells.sites.isEmpty())
				continue;

			for (ANode n : kb.getNodes())
				if (n.getDensityField() == f)
					addTriangles(f, cells, n.getMesh(), out);

			for (int c = 0; c < cells.loops.size(); c++)
				{
				double[] xy = xy(cells.loops.get(c));

				out.add(new Prim(GL11.GL_POLYGON, f, xy, color(cells.dens.get(c)), DENSITY_VOR.class));
				out.add(new Prim(GL11.GL_LINE_LOOP, f, xy, OUTLINE, VOR_OUTLINE_FILTER.class));
				}
			}
		}

	/**
	 * Each triangle in the density at its centre (FLAT), or in the density at each vertex (LINEAR).
	 */
	private void addTriangles(VorDensityField f, Cells cells, List<Tri> tris, List<Prim> out)
		{
		List<Point3d> pts = new ArrayList<>();
		List<Double> dens = new ArrayList<>();

		for (Tri t : tris)
			{
			// A centre outside every cell, possible only with fast search off, drops the whole
			// triangle so the three-points-per-triangle layout stays intact.
			double dc = density(cells, t.center.x, t.center.y);

			if (Double.isNaN(dc))
				continue;

			for (int i = 0; i < 3; i++)
				{
				double dv = d_interp == VorDensityField.Interpolation.FLAT ? dc : density(cells, t.v[i].p.x, t.v[i].p.y);

				pts.add(t.v[i].p);
				// A vertex outside every cell takes the centre's density.
				dens.add(Double.isNaN(dv) ? dc : dv);
				}
			}

		// All triangles go into one primitive with per-vertex colours.
		out.add(new Prim(GL11.GL_TRIANGLES, f, xy(pts.toArray(new Point3d[0])), colors(dens), DENSITY_TRIANGLES.class));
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
				// Squared distances order the sites the same way and save a square root.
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

		// Even-odd test on a ray towards +x; j trails i and starts at the last point to close the
		// loop. The first condition means the two y values differ, so the division is never by
		// zero.
		for (int i = 0, j = loop.length - 1; i < loop.length; j = i++)
			if ((loop[i].y > y) != (loop[j].y > y)
				&& x < (loop[j].x - loop[i].x) * (y - loop[i].y) / (loop[j].y - loop[i].y) + loop[i].x)
				in = !in;

		return in;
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

				// Cells of zero area are left out; 1 / 0 would be infinite density.
				if (area > 0)
					{
					// The position is copied, so the site stays as it was in this frame.
					sites.add(new Point3d(e.getKey().getPos()));
					loops.add(e.getValue().getLoop());
					dens.add(1 / area);
					}
				}
			}
		}
	}
