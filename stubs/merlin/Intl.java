// Stand-in for the host application's translation hook, written from its callers in this project.
package merlin;

/**
 * Translation hook. This stand-in has no translations and returns every text unchanged, so
 * printf formats keep their conversions.
 */
public class Intl {
  private Intl() {
  }

  public static String intl(String s) {
    return s;
  }
}
