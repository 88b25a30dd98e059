// Stand-in for the host application's GUI helpers, written from their callers in this project.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JToolBar;

/**
 * Static Swing helpers.
 */
public class Utils {
  private Utils() {
  }

  /**
   * Makes the tool bar and every component in it non-focusable, including components added
   * later, so the keyboard focus stays on the view.
   */
  public static void noToolBarFocus(JToolBar tb) {
    tb.setFocusable(false);

    for (Component c : tb.getComponents())
      c.setFocusable(false);

    tb.addContainerListener(new ContainerAdapter() {
      public void componentAdded(ContainerEvent e) {
        e.getChild().setFocusable(false);
      }
    });
  }
}
