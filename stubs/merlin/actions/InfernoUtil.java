// Stand-in for the host application's model-to-engine bridge, written from its callers in this project.
package merlin.actions;

import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import merlin.data.MerlinData;
import thunderheadeng.util.TeciProps;

/**
 * Turns a MerlinData model (sectioned text) into the engine's Param and KB.
 */
public class InfernoUtil {
  private InfernoUtil() {
  }

  /**
   * The file name without its extension; the directory part is kept. "out/run1.pth" gives
   * "out/run1", and a name without an extension is returned as it is.
   */
  public static String rootFn(String fileName) {
    int dot = fileName.lastIndexOf('.');
    int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar));

    return dot > sep + 1 ? fileName.substring(0, dot) : fileName;
  }

  /**
   * A Param with default settings whose output files are named after basePath/baseName (see
   * Param.setOutputBase). The model's own [param] lines are applied when the KB is built. The
   * prefs and the flag are not used by this stand-in (the caller passes null and false).
   */
  public static Param mkInfernoParam(TeciProps prefs, MerlinData md, File basePath, String baseName, boolean flag) {
    Param p = new Param();

    p.setOutputBase(new File(basePath, baseName).getPath());

    return p;
  }

  /**
   * Parses the model text with SimpleParser. The KB keeps the parser's Param, which holds the
   * model's [param] settings; the output file names of p replace the model's. A model that fails
   * to parse raises IllegalArgumentException with the line number. The flag and the list are not
   * used by this stand-in (the caller passes false and an empty list).
   */
  public static KBInfo mkInfernoKB(MerlinData md, Param p, boolean flag, List<?> messages) {
    byte[] text = md.getText().getBytes(StandardCharsets.UTF_8);
    SimpleParser parser = new SimpleParser(new ByteArrayInputStream(text));

    try {
      parser.run();
    } catch (Exception e) {
      throw new IllegalArgumentException("model text does not parse, line " + parser.getLastLineN() + ": "
              + parser.getLastLine(), e);
    }

    KB kb = parser.getKB();

    kb.getParams().setOutputBase(p.out_snapshot_base);

    return new KBInfo(kb);
  }

  /**
   * What mkInfernoKB built.
   */
  public static class KBInfo {
    public final KB kb;

    public KBInfo(KB kb) {
      this.kb = kb;
    }
  }
}
