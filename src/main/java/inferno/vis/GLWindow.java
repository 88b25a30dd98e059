/*
 * Builds a Swing frame around a GLView that renders an Engine. The top holds cursor-tool buttons
 * and a strip of display-filter toggles, the centre holds the view, and the bottom has play/pause
 * plus a delay field that writes the engine parameter slower. d_filters mixes String labels, null
 * separators and toggle actions, and createActionToolBar turns each into a label, separator or
 * toggle button. Each FilterAction registers its filter class with the view's filter set when
 * deselected and removes it when selected, then redraws.
 */
package inferno.vis;

import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.util.Predicates;

public class GLWindow extends guiFrame
	{
	private final GLView d_glView;
	private final Object[] d_filters;
	private final Engine d_engine;

	public GLWindow(String title, final Engine engine)
		{
		super(title);

		d_engine = engine;

		try
			{
			// Creating the view can throw LWJGLException; it is rethrown unchecked, carrying only
			// the message.
			d_glView = new GLView(getGD(), getPF(), engine);

			// Each of the five Voronoi density filter classes gets an always-false predicate
			// before any toggle action is built.
			d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_SUBSAMPLE.class,
							Predicates.alwaysFalse());

			d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_TRIANGLES.class,
							Predicates.alwaysFalse());

			d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_VOR.class,
							Predicates.alwaysFalse());

			d_glView.getFilters().registerFilter(RendVorDensityField.TRI_OUTLINE_FILTER.class,
							Predicates.alwaysFalse());

			d_glView.getFilters().registerFilter(RendVorDensityField.VOR_OUTLINE_FILTER.class,
							Predicates.alwaysFalse());				
			}

		catch (LWJGLException e)
			{
			throw new RuntimeException(e.getMessage());
			}

		// d_glView must be assigned before this list is built, because each FilterAction whose
		// default is false registers its filter with the view in its constructor. The list order
		// is the toolbar order.
		List<Serializable> l = new ArrayList<>();

		l.addAll(Arrays.asList(new Serializable[] { "Mesh:",
						new FilterAction("Show Tris", RendWingedEdge.TRI_OUTLINE_FILTER.class, false),
						new FilterAction("Animate", GLView.ANIMATION_FILTER.class, false),
						new FilterAction("Trimmed Edges", RendWingedEdge.TRIMMED_EDGE_FILTER.class, false),
						null,
						"Occ Colors:",						
						new FilterAction("Occupants", RendOccAgent.OCC_FILTER.class, true),
						new FilterAction("Priority", RendOccAgent.COLOR_PRIORITY_FILTER.class, false),
						new FilterAction("Full Path", RendOccAgent.FULL_PATH_FILTER.class, false) }));
		

		// Any value of the system property adds the extra toggle. It registers VOR_OUTLINE_FILTER
		// again, this time with DisplayFilter.FILTER_ALL.
		if (System.getProperty("smooth_voronoi") != null)
			l.addAll(Arrays.asList(new FilterAction[] { null,
				new FilterAction("Occ Voronoi", RendVorDensityField.VOR_OUTLINE_FILTER.class, false) }));

		d_filters = l.toArray();

		JPanel p = new JPanel(new BorderLayout());

		p.add(createToolsToolBar(), BorderLayout.NORTH);
		p.add(createActionToolBar(), BorderLayout.SOUTH);

		getContentPane().add(p, BorderLayout.NORTH);
		getContentPane().add(d_glView, BorderLayout.CENTER);
		getContentPane().add(createControlPanel(engine), BorderLayout.SOUTH);

		// The frame is sized to its contents, centred on the screen, and shown as the
		// constructor's last step.
		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setVisible(true);
		}

	private JToolBar createToolsToolBar()
		{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.setRollover(false);
		Utils.noToolBarFocus(tb);

		// One toolbar button is added per cursor tool, each taken from the view's tool manager.
		for (CursorTool ct : d_glView.getTools())
			tb.add(d_glView.getToolMgr().getToolbarButton(ct));

		return tb;
		}

	private JToolBar createActionToolBar()
		{
		JToolBar tb = new JToolBar();
		tb.setRollover(false);
		tb.setFloatable(false);
		Utils.noToolBarFocus(tb);

		// Buttons with the same non-negative group ID share one ButtonGroup, so at most one of
		// them is selected; a negative ID leaves the button ungrouped. Every FilterAction built in
		// this class uses -1.
		Map<Integer, ButtonGroup> groups = new HashMap<>();

		for (Object o : d_filters)
			{
			// Entries that are not a String, null or a BoolAction add nothing to the toolbar.
			if (o instanceof String)
				tb.add(new guiLabel((String) o));

			else if (o == null)
				tb.addSeparator();

			else if (o instanceof BoolAction)
				{
				BoolAction action = (BoolAction) o;
				JToggleButton tbb = new JToggleButton(action);

				int groupId = action.getGroupID();
				if (groupId >= 0)
					{
					ButtonGroup group = groups.get(groupId);

					if (group == null)
						groups.put(groupId, group = new ButtonGroup());

					group.add(tbb);
					}

				tb.add(tbb);
				}
			}

		return tb;
		}

	private guiPanel createControlPanel(final Engine engine)
		{
		guiPanel p = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 6));

		// The field starts with the engine's current slower value.
		final guiIntField slowerFld = new guiIntField(engine.getParam().slower);

		slowerFld.addKeyListener(new KeyAdapter()
			{
			public void keyReleased(KeyEvent keyevent)
				{
				if (keyevent.getKeyCode() == KeyEvent.VK_ENTER)
					{
					// Pressing Enter commits the value only if it validates; otherwise the
					// parameter stays unchanged.
					boolean sv = slowerFld.validateData(false, false);

					if (sv)
						{
						engine.getParam().slower = (Integer) slowerFld.getValue();
						slowerFld.selectAll();
						}
					}
				}
			});

		// Losing focus commits the value by the same rule as Enter, so a typed value is applied
		// without pressing Enter.
		slowerFld.addFocusListener(new FocusListener()
			{
			public void focusLost(FocusEvent focusevent)
				{
				boolean sv = slowerFld.validateData(false, false);

				if (sv)
					{
					engine.getParam().slower = (Integer) slowerFld.getValue();
					slowerFld.selectAll();
					}
				}

			public void focusGained(FocusEvent focusevent) { }
			});

		final JButton pausePlayButton = new JButton(">");
		// The label shows the action the next click will take: "||" while running, ">" while
		// paused. Each click checks the engine's current state rather than the label.
		pausePlayButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent actionevent)
				{
				if (engine.isPaused())
					{
					pausePlayButton.setText("||");

					engine.resume();
					}

				else
					{
					pausePlayButton.setText(">");

					engine.pause();
					}
				}
			});

		p.add(pausePlayButton);
		p.add(new guiLabel("Delay (ms):"));
		p.add(slowerFld);

		return p;
		}

	/**
	 * The list is passed to the view unchanged.
	 */
	public void render(List paths)
		{
		d_glView.show(paths);
		}

	private static GraphicsDevice getGD()
		{
		// The window always uses the first screen device reported.
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
		}

	private static PixelFormat getPF()
		{
		return new PixelFormat();
		}

	/**
	 * Adds a group ID to the toggle action; a negative ID means the button is not grouped.
	 */
	private class BoolAction extends BooleanAction
		{
		private int d_groupId;

		public BoolAction(String name, boolean defVal, int groupId)
			{
			super(name, defVal);

			d_groupId = groupId;
			}

		protected int getGroupID()
			{
			return d_groupId;
			}
		}

	private class FilterAction extends BoolAction
		{
		private final Class d_filterType;
		private final Predicate d_filter;

		/**
		 * Constructors chain down to the five-argument one. A missing predicate becomes
		 * DisplayFilter.FILTER_ALL and a missing group becomes -1.
		 */
		public FilterAction(String name, Class filterType, boolean defVal)
			{
			this(name, filterType, DisplayFilter.FILTER_ALL, defVal);
			}

		public FilterAction(String name, Class filterType, boolean defVal, int groupId)
			{
			this(name, filterType, DisplayFilter.FILTER_ALL, defVal, groupId);
			}

		public FilterAction(String name, Class filterType, Predicate filter, boolean defVal)
			{
			this(name, filterType, filter, defVal, -1);
			}

		/**
		 * A toggle that starts deselected registers its filter right away, so the view's filter
		 * state matches the button from the start.
		 */
		public FilterAction(String name, Class filterType, Predicate filter, boolean defVal, int groupId)
			{
			super(name, defVal, groupId);

			d_filterType = filterType;
			d_filter = filter;

			// hack: we assume we don't have any other filters before us
			if (!defVal)
				d_glView.getFilters().registerFilter(d_filterType, d_filter);
			}

		/**
		 * Deselecting registers the filter and selecting removes it; the view is redrawn either
		 * way.
		 */
		protected void stateChanged()
			{
			if (!isSelected())
				d_glView.getFilters().registerFilter(d_filterType, d_filter);

			else
				d_glView.getFilters().removeFilter(d_filterType);

			d_glView.render();
			}
		}

	private class VDFFilterAction extends BoolAction
		{
		private final VorDensityField.Interpolation d_interp;

		public VDFFilterAction(String name, VorDensityField.Interpolation interp)
			{
			// Group 1 makes these buttons exclusive, and only the one whose interpolation equals
			// DEF_INTERP starts selected.
			super(name, interp == VorDensityField.DEF_INTERP, 1);

			d_interp = interp;
			}

		/**
		 * Only the newly selected button pushes its interpolation to the renderer; the one being
		 * deselected just triggers a redraw.
		 */
		protected void stateChanged()
			{
			if (isSelected())
				((RendVorDensityField) d_glView.REND_MAP.get(VorDensityField.class)).setInterp(d_interp);

			d_glView.render();
			}
		}

	private class VDFFastSearchAction extends BoolAction
		{
		public VDFFastSearchAction()
			{
			// Starts selected and is not part of any group.
			super("FS", true, -1);
			}

		/**
		 * Every change passes the current selected state to the renderer as its fast-search flag,
		 * then redraws.
		 */
		protected void stateChanged()
			{
			((RendVorDensityField) d_glView.REND_MAP.get(VorDensityField.class)).setFastSearch(isSelected());
			d_glView.render();
			}
		}
	}
