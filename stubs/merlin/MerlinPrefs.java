// Stand-in for the host application's preference keys, written from their callers in this project.
package merlin;

/**
 * Preference keys handed to the licence manager.
 */
public class MerlinPrefs {
  public static final String KEY_LICENSEDIR_PROP = "license.dir";
  public static final String KEY_LICENSEDSERVER_PROP = "license.server";

  private MerlinPrefs() {
  }
}
