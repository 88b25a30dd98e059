// Stand-in for the host application's on/off action, written from its callers in this project.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action with a selected state kept under Action.SELECTED_KEY, so a JToggleButton built from it
 * shows and changes that state. Subclasses react to every change in stateChanged().
 */
public abstract class BooleanAction extends AbstractAction {
  private static final long serialVersionUID = 1L;

  /**
   * Sets the initial state without calling stateChanged(): subclasses set their fields only
   * after this returns.
   */
  public BooleanAction(String name, boolean selected) {
    super(name);

    putValue(SELECTED_KEY, Boolean.valueOf(selected));

    // Added after the initial value, so only later changes reach stateChanged().
    addPropertyChangeListener(e -> {
      if (SELECTED_KEY.equals(e.getPropertyName())) stateChanged();
    });
  }

  public boolean isSelected() {
    return Boolean.TRUE.equals(getValue(SELECTED_KEY));
  }

  /**
   * Called after every change of the selected state, by the toggle button, by a ButtonGroup
   * clearing it or by putValue(SELECTED_KEY, ...).
   */
  protected void stateChanged() {
  }

  public void actionPerformed(ActionEvent e) {
    // Nothing to do: the toggle button has already flipped SELECTED_KEY, which runs
    // stateChanged() through the listener.
  }
}
