// Stand-in for the host application's model, written from its callers in this project.
package merlin.data;

/**
 * A model held as its sectioned text (the format inferno.parse2.SimpleParser reads).
 */
public class MerlinData {
  private String d_text;

  /**
   * An empty model. The caller passes false; this stand-in has no use for the flag.
   */
  public MerlinData(boolean flag) {
    d_text = null;
  }

  /**
   * Replaces this model by the text read with MerlinOIS.readModel.
   */
  public void loadFrom(String text) {
    d_text = text;
  }

  /**
   * The model text, or null while the model is empty.
   */
  public String getText() {
    return d_text;
  }
}
