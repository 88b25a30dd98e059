package inferno.vis;

import inferno.data2.Tri;
import inferno.data2.Vert;
import inferno.data2.WingedEdge;
import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.sim.OccAgent;
import inferno.vis.rend.ARend;
import inferno.vis.rend.Prim;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendTri;
import inferno.vis.rend.RendVert;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * OpenGL top view of the running engine, in orthographic projection, fitted to the mesh at the
 * first frame and then panned and zoomed (about the middle of the view) by the cursor tools. Each
 * frame is turned into primitives when the engine hands it over, and the layer filters are applied
 * when it is drawn. It runs on the AWT thread.
 */
public class GLView extends AWTGLCanvas
	{
	private static final long serialVersionUID = 1L;

	/** Key of the animation toggle; animation is off while it is registered. */
	public interface ANIMATION_FILTER { }

	/** The renderer of each model class, in drawing order. */
	public static final Map<Class<?>, ARend<?>> REND_MAP;

	/**
	 * Insertion order is drawing order, so triangles go down first and agents land on top.
	 */
	static
		{
		Map<Class<?>, ARend<?>> m = new LinkedHashMap<>();
		m.put(Tri.class, new RendTri());
		m.put(VorDensityField.class, new RendVorDensityField());
		m.put(WingedEdge.class, new RendWingedEdge());
		m.put(Vert.class, new RendVert());
		m.put(OccAgent.class, new RendOccAgent());
		REND_MAP = Collections.unmodifiableMap(m);
		}

	/** Frame period while animating, in ms. */
	private static final int ANIMATION_MS = 40;
	private static final double ZOOM_PER_PIXEL = 0.01;
	private static final double FIT_MARGIN = 0.95;

	private final Engine d_engine;
	private final DisplayFilter d_filters = new DisplayFilter();
	private final ToolMgr d_toolMgr;
	private final List<CursorTool> d_tools;
	private final Timer d_timer;
	/**
	 * Empty until the first frame arrives, so early paints draw only the clear colour.
	 */
	private List<Prim> d_prims = Collections.emptyList();
	/** Plan bounds of the mesh vertices: min x, min y, max x, max y. */
	private double[] d_bounds;
	/**
	 * Wall time and engine step of the last frame, which bound how far an animated frame moves its
	 * primitives.
	 */
	private long d_frameNanos;
	private double d_frameDt;
	/** The world point at the middle of the view, and pixels per metre; 0 until fitted. */
	private double d_cx, d_cy, d_scale;

	public GLView(GraphicsDevice gd, PixelFormat pf, Engine engine) throws LWJGLException
		{
		super(gd, pf);

		d_engine = engine;
		setPreferredSize(new Dimension(800, 600));

		d_tools = Arrays.asList(
			new CursorTool("Pan", Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR))
				{
				public void drag(int dx, int dy)
					{
					// Before the first fit the scale is 0, and panning would divide by it.
					if (d_scale > 0)
						{
						d_cx -= dx / d_scale;
						// Screen y grows downwards and world y upwards, hence the opposite sign to
						// x.
						d_cy += dy / d_scale;
						repaint();
						}
					}
				},
			new CursorTool("Zoom", Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR))
				{
				public void drag(int dx, int dy)
					{
					// Exponential zoom: dragging up 100 px multiplies the scale by e, about 2.72.
					// Before the fit the scale stays 0.
					d_scale *= Math.exp(-dy * ZOOM_PER_PIXEL);
					repaint();
					}
				});

		d_toolMgr = new ToolMgr(this);
		d_toolMgr.setActive(d_tools.get(0));

		// Ticks every 40 ms (25 frames a second) but repaints only while animating.
		d_timer = new Timer(ANIMATION_MS, e ->
			{
			if (animating())
				repaint();
			});
		}

	public DisplayFilter getFilters()
		{
		return d_filters;
		}

	/**
	 * The navigation tools for the tool bar.
	 */
	public Iterable<CursorTool> getTools()
		{
		return d_tools;
		}

	public ToolMgr getToolMgr()
		{
		return d_toolMgr;
		}

	/**
	 * Sets the objects to draw, which may include nulls, and redraws. It is called while the engine
	 * waits, so the frame is turned into primitives here.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void show(List objects)
		{
		List<Prim> prims = new ArrayList<>();

		for (Map.Entry<Class<?>, ARend<?>> e : REND_MAP.entrySet())
			{
			List<Object> objs = new ArrayList<>();

			// Nulls are never an instance of any class, so they are skipped here.
			for (Object o : objects)
				if (e.getKey().isInstance(o))
					objs.add(o);

			((ARend) e.getValue()).add(d_engine.getKB(), objs, prims);
			}

		// Bounds come only from the vertices; a frame without any leaves them null, which keeps an
		// unfitted view unfitted.
		double[] b = null;

		for (Object o : objects)
			if (o instanceof Vert)
				{
				Vert v = (Vert) o;

				if (b == null)
					b = new double[] { v.p.x, v.p.y, v.p.x, v.p.y };

				b[0] = Math.min(b[0], v.p.x);
				b[1] = Math.min(b[1], v.p.y);
				b[2] = Math.max(b[2], v.p.x);
				b[3] = Math.max(b[3], v.p.y);
				}

		d_bounds = b;
		d_prims = prims;
		d_frameNanos = System.nanoTime();
		d_frameDt = d_engine.getCurrentDt();

		render();
		}

	/**
	 * Redraws with the current filters.
	 */
	public void render()
		{
		repaint();
		}

	public void addNotify()
		{
		super.addNotify();
		// The timer runs only while the canvas is on screen.
		d_timer.start();
		}

	public void removeNotify()
		{
		d_timer.stop();
		super.removeNotify();
		}

	@Override
	protected void paintGL()
		{
		int w = getWidth();
		int h = getHeight();

		GL11.glViewport(0, 0, w, h);
		GL11.glClearColor(1, 1, 1, 1);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

		// Fits once, when both bounds and a non-empty canvas exist. A 10 m by 4 m mesh in 800 by
		// 600 px gives min(80, 150) × 0.95 = 76 px per metre; the 1e-3 floor keeps a zero extent
		// from dividing by zero.
		if (d_scale == 0 && d_bounds != null && w > 0 && h > 0)
			{
			d_cx = (d_bounds[0] + d_bounds[2]) / 2;
			d_cy = (d_bounds[1] + d_bounds[3]) / 2;
			d_scale = FIT_MARGIN * Math.min(w / Math.max(d_bounds[2] - d_bounds[0], 1e-3),
							h / Math.max(d_bounds[3] - d_bounds[1], 1e-3));
			}

		if (d_scale > 0)
			{
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadIdentity();
			// Half the view is w / (2 × scale) metres each side of the middle, so resizing keeps
			// the middle and the scale.
			GL11.glOrtho(d_cx - w / (2 * d_scale), d_cx + w / (2 * d_scale),
							d_cy - h / (2 * d_scale), d_cy + h / (2 * d_scale), -1, 1);
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

			// An animated frame moves the occupants along their velocity for the wall time since
			// the frame came, up to one step.
			double t = animating() && !d_engine.isPaused()
							? Math.min((System.nanoTime() - d_frameNanos) * 1e-9, d_frameDt) : 0;

			for (Prim p : d_prims)
				if (shows(p))
					p.draw(t);
			}

		// Buffers are swapped even when nothing was drawn, so the cleared background still shows.
		try
			{
			swapBuffers();
			}

		catch (LWJGLException e)
			{
			throw new RuntimeException(e);
			}
		}

	/**
	 * True if the filters show p.
	 */
	private boolean shows(Prim p)
		{
		for (Class<?> layer : p.layers)
			if (!d_filters.accept(layer, p.src))
				return false;

		return true;
		}

	private boolean animating()
		{
		return d_filters.accept(ANIMATION_FILTER.class, this);
		}
	}
