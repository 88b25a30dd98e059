// Stand-in for the host application's licence manager, written from its callers in this project.
package merlin;

import thunderheadeng.util.TeciProps;

/**
 * Licence manager that always refuses. No preference, key, file, date or property changes that:
 * it keeps no state and every answer is fixed.
 */
public class PathfinderLM {
  public PathfinderLM() {
  }

  /**
   * Always false; the arguments are not read.
   */
  public boolean startFromPrefs(TeciProps prefs, String dirKey, String serverKey) {
    return false;
  }

  public String getDescription() {
    return "License refused: no license is available.";
  }

  public boolean isAuthorized() {
    return false;
  }

  public void closeLM() {
    // Nothing was started, so there is nothing to close.
  }
}
