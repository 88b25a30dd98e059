// Stand-in for the host application's label class, written from its callers in this project.
package thunderheadeng.gui;

import javax.swing.JLabel;

/**
 * A plain JLabel.
 */
public class guiLabel extends JLabel {
  private static final long serialVersionUID = 1L;

  public guiLabel(String text) {
    super(text);
  }
}
