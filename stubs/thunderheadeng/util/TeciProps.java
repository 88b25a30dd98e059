// Stand-in for the preference set, written from its callers in this project.
package thunderheadeng.util;

import java.io.Serializable;

/** The preferences handed to the engine; no member of it is used. */
public class TeciProps implements Serializable {
  private static final long serialVersionUID = 1L;
}
