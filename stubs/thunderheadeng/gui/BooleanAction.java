// Stand-in for the host application's on/off action, written from its callers in this project.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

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
    addPropertyChangeListener(new SelectedListener());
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

  /**
   * Serializable and stateless, so it is kept when the action is serialized; the action is the
   * event source.
   */
  private static class SelectedListener implements PropertyChangeListener, Serializable {
    private static final long serialVersionUID = 1L;

    public void propertyChange(PropertyChangeEvent e) {
      // A change from no value is the state being restored by deserialization, before the
      // subclass fields are read; it is not a change of state.
      if (SELECTED_KEY.equals(e.getPropertyName()) && e.getOldValue() != null)
        ((BooleanAction) e.getSource()).stateChanged();
    }
  }
}
