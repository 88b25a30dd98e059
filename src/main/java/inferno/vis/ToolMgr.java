package inferno.vis;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JToggleButton;

import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * Makes and keeps one tool bar button per view tool.
 */
public class ToolMgr
	{
	private final Map<CursorTool, JToggleButton> d_buttons = new HashMap<>();

	/**
	 * The button for a tool, made on first request.
	 */
	public Component getToolbarButton(CursorTool ct)
		{
		JToggleButton b = d_buttons.get(ct);

		if (b == null)
			d_buttons.put(ct, b = new JToggleButton(ct.getName()));

		return b;
		}
	}
