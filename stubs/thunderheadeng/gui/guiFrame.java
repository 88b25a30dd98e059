// Stand-in for the host application's frame class, written from its callers in this project.
package thunderheadeng.gui;

import javax.swing.JFrame;

/**
 * Top-level window; a plain JFrame with a title.
 */
public class guiFrame extends JFrame {
  private static final long serialVersionUID = 1L;

  public guiFrame(String title) {
    super(title);
  }
}
