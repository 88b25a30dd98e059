package inferno.vis;

import inferno.data2.WingedEdge;
import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.sim.OccAgent;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.GraphicsDevice;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * OpenGL view of the running engine. It runs on the AWT thread.
 */
public class GLView extends AWTGLCanvas
	{
	private static final long serialVersionUID = 1L;

	/** Key of the animation toggle; animation is off while it is registered. */
	public interface ANIMATION_FILTER { }

	/** The renderer of each model class. */
	public static final Map<Class<?>, Object> REND_MAP;

	static
		{
		Map<Class<?>, Object> m = new HashMap<>();
		m.put(OccAgent.class, new RendOccAgent());
		m.put(WingedEdge.class, new RendWingedEdge());
		m.put(VorDensityField.class, new RendVorDensityField());
		REND_MAP = Collections.unmodifiableMap(m);
		}

	private final Engine d_engine;
	private final DisplayFilter d_filters = new DisplayFilter();
	private final ToolMgr d_toolMgr = new ToolMgr();
	private final List<CursorTool> d_tools = new ArrayList<>();
	private List<?> d_objects = Collections.emptyList();

	public GLView(GraphicsDevice gd, PixelFormat pf, Engine engine) throws LWJGLException
		{
		super(gd, pf);

		d_engine = engine;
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
	 * Sets the objects to draw, which may include nulls, and redraws.
	 */
	public void show(List objects)
		{
		d_objects = new ArrayList<Object>(objects);

		render();
		}

	/**
	 * Redraws with the current filters.
	 */
	public void render()
		{
		repaint();
		}

	@Override
	protected void paintGL()
		{
		// GAP #8
		throw new UnsupportedOperationException();
		}
	}
