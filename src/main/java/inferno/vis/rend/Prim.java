package inferno.vis.rend;

import org.lwjgl.opengl.GL11;

/**
 * One GL primitive of a frame in plan (x, y) coordinates. It holds copies of the model's values,
 * so a frame can be redrawn while the engine runs on. It is drawn when every one of its layers
 * shows its source object.
 */
public class Prim
	{
	/** The GL11 begin mode, e.g. GL11.GL_LINES. */
	public final int mode;
	/** The model object drawn; it is what the layer filters test. */
	public final Object src;
	/** Alternating x, y. */
	public final double[] xy;
	/** One colour (4 floats) for all vertices, or 4 floats per vertex. */
	public final float[] rgba;
	public final Class<?>[] layers;
	/** Line width or point size, in pixels. */
	public float size = 1;
	/** Velocity in m/s, by which an animated frame moves the primitive. */
	public double vx, vy;

	public Prim(int mode, Object src, double[] xy, float[] rgba, Class<?>... layers)
		{
		this.mode = mode;
		this.src = src;
		this.xy = xy;
		this.rgba = rgba;
		this.layers = layers;
		}

	public Prim size(float s)
		{
		size = s;

		return this;
		}

	/**
	 * Draws it, moved along its velocity by t seconds.
	 */
	public void draw(double t)
		{
		GL11.glLineWidth(size);
		GL11.glPointSize(size);

		boolean perVertex = rgba.length > 4;

		if (!perVertex)
			GL11.glColor4f(rgba[0], rgba[1], rgba[2], rgba[3]);

		GL11.glBegin(mode);

		for (int i = 0; i < xy.length / 2; i++)
			{
			if (perVertex)
				GL11.glColor4f(rgba[4 * i], rgba[4 * i + 1], rgba[4 * i + 2], rgba[4 * i + 3]);

			GL11.glVertex2d(xy[2 * i] + vx * t, xy[2 * i + 1] + vy * t);
			}

		GL11.glEnd();
		}
	}
