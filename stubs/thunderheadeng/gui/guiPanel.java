// Stand-in for the host application's panel class, written from its callers in this project.
package thunderheadeng.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A plain JPanel with the given layout.
 */
public class guiPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  public guiPanel(LayoutManager lm) {
    super(lm);
  }
}
