// Stand-in for the host application's integer text field, written from its callers in this project.
package thunderheadeng.gui;

import javax.swing.JTextField;

/**
 * Text field for an int. getValue() gives the value of the last successful validateData().
 */
public class guiIntField extends JTextField {
  private static final long serialVersionUID = 1L;

  private static final int COLUMNS = 6;

  private Integer d_value;

  public guiIntField(int initial) {
    super(Integer.toString(initial), COLUMNS);

    d_value = initial;
  }

  /**
   * True if the text (trimmed) is an int, which then becomes the value; otherwise the value is
   * kept. The callers pass false for both flags; this stand-in shows no message and never accepts
   * empty text, whatever they say.
   */
  public boolean validateData(boolean showError, boolean allowEmpty) {
    try {
      d_value = Integer.valueOf(getText().trim());

      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public Integer getValue() {
    return d_value;
  }
}
