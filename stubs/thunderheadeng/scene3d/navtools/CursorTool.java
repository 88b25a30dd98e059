// Stand-in for the host application's view tool type, written from its callers in this project.
package thunderheadeng.scene3d.navtools;

/**
 * A named tool of a 3D view; the view's tool manager makes a tool bar button for it.
 */
public class CursorTool {
  private final String d_name;

  public CursorTool(String name) {
    d_name = name;
  }

  public String getName() {
    return d_name;
  }
}
