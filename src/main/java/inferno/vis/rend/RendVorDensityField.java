package inferno.vis.rend;

import inferno.geom.VorDensityField;

/**
 * Renderer of Voronoi density fields.
 */
public class RendVorDensityField
	{
	/** Layer key: the subsampled density. */
	public interface DENSITY_SUBSAMPLE { }

	/** Layer key: density per triangle. */
	public interface DENSITY_TRIANGLES { }

	/** Layer key: density per Voronoi cell. */
	public interface DENSITY_VOR { }

	/** Layer key: triangle outlines. */
	public interface TRI_OUTLINE_FILTER { }

	/** Layer key: Voronoi cell outlines. */
	public interface VOR_OUTLINE_FILTER { }

	private VorDensityField.Interpolation d_interp = VorDensityField.DEF_INTERP;
	private boolean d_fastSearch = true;

	public void setInterp(VorDensityField.Interpolation interp)
		{
		d_interp = interp;
		}

	public void setFastSearch(boolean on)
		{
		d_fastSearch = on;
		}
	}
