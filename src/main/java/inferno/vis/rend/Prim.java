package inferno.vis.rend;

import org.lwjgl.opengl.GL11;

/**
 * One GL primitive of a frame in plan (x, y) coordinates. It holds copies of the model's values,
 * so a frame can be redrawn while the engine runs on. It is drawn when every one of its layers
 * shows its source object.
 */
public class Prim
	{
	/** The model object drawn; it is what the layer filters test. */
	public final Object src;
	/**
	 * With no layers the loop in the view's check is empty, so the primitive is always drawn.
	 */
	public final Class<?>[] layers;
	/** The GL11 begin mode, e.g. GL11.GL_LINES. */
	private final int d_mode;
	/** Alternating x, y. */
	private final double[] d_xy;
	/** One colour (4 floats) for all vertices, or 4 floats per vertex. */
	private final float[] d_rgba;
	/** Line width or point size, in pixels. */
	private float d_size = 1;
	/** Velocity in m/s, by which an animated frame moves the primitive. */
	private double d_vx, d_vy;

	public Prim(int mode, Object src, double[] xy, float[] rgba, Class<?>... layers)
		{
		this.src = src;
		this.layers = layers;
		d_mode = mode;
		d_xy = xy;
		d_rgba = rgba;
		}

	Prim size(float s)
		{
		d_size = s;

		return this;
		}

	Prim velocity(double vx, double vy)
		{
		d_vx = vx;
		d_vy = vy;

		return this;
		}

	/**
	 * Draws it, moved along its velocity by t seconds.
	 */
	public void draw(double t)
		{
		// Set on every draw because GL keeps the last primitive's width and size.
		GL11.glLineWidth(d_size);
		GL11.glPointSize(d_size);

		// More than one colour means one per vertex; a single vertex reads the same either way.
		boolean perVertex = d_rgba.length > 4;

		if (!perVertex)
			GL11.glColor4f(d_rgba[0], d_rgba[1], d_rgba[2], d_rgba[3]);

		GL11.glBegin(d_mode);

		for (int i = 0; i < d_xy.length / 2; i++)
			{
			if (perVertex)
				GL11.glColor4f(d_rgba[4 * i], d_rgba[4 * i + 1], d_rgba[4 * i + 2], d_rgba[4 * i + 3]);

			// With t = 0 the stored points are drawn as they are.
			GL11.glVertex2d(d_xy[2 * i] + d_vx * t, d_xy[2 * i + 1] + d_vy * t);
			}

		GL11.glEnd();
		}
	}
