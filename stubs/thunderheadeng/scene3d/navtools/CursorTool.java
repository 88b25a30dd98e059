// Stand-in for the host application's view tool type, written from its callers in this project.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;

/**
 * A named tool of a 3D view that turns mouse drags into a change of the view; the view's tool
 * manager makes a tool bar button for it and passes it the drags while it is active.
 */
public abstract class CursorTool {
  private final String d_name;
  private final Cursor d_cursor;

  protected CursorTool(String name, Cursor cursor) {
    d_name = name;
    d_cursor = cursor;
  }

  public String getName() {
    return d_name;
  }

  /** The mouse cursor shown over the view while the tool is active. */
  public Cursor getCursor() {
    return d_cursor;
  }

  /** The mouse moved by (dx, dy) pixels (y down) with a button held. */
  public abstract void drag(int dx, int dy);
}
