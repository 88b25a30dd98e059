package inferno.vis;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * Keeps the active tool of a view, one tool bar button per tool (only one selected at a time),
 * and passes the mouse drags on the view to the active tool.
 */
public class ToolMgr
	{
	private final Component d_view;
	private final Map<CursorTool, JToggleButton> d_buttons = new HashMap<>();
	private final ButtonGroup d_group = new ButtonGroup();
	private CursorTool d_active;
	private int d_lastX;
	private int d_lastY;

	public ToolMgr(Component view)
		{
		d_view = view;

		MouseAdapter ma = new MouseAdapter()
			{
			public void mousePressed(MouseEvent e)
				{
				// Records the press point so the first drag delta is measured from it.
				d_lastX = e.getX();
				d_lastY = e.getY();
				}

			public void mouseDragged(MouseEvent e)
				{
				if (d_active != null)
					d_active.drag(e.getX() - d_lastX, e.getY() - d_lastY);

				// The last point is updated even with no active tool, so a later drag does not
				// jump.
				d_lastX = e.getX();
				d_lastY = e.getY();
				}
			};

		view.addMouseListener(ma);
		view.addMouseMotionListener(ma);
		}

	/**
	 * The button for a tool, made on first request; pressing it makes the tool active.
	 */
	public Component getToolbarButton(final CursorTool ct)
		{
		JToggleButton b = d_buttons.get(ct);

		if (b == null)
			{
			// A button made for the tool already active starts selected; the group keeps only one
			// selected.
			d_buttons.put(ct, b = new JToggleButton(ct.getName(), ct == d_active));
			b.addActionListener(e -> setActive(ct));
			d_group.add(b);
			}

		return b;
		}

	public void setActive(CursorTool ct)
		{
		d_active = ct;
		d_view.setCursor(ct.getCursor());

		JToggleButton b = d_buttons.get(ct);

		// A tool made active before it has a button only gets the cursor; its button comes up
		// selected when made.
		if (b != null)
			b.setSelected(true);
		}
	}
