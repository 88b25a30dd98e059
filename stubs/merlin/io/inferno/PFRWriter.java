// Stand-in for the host application's results writer, written from its callers in this project.
package merlin.io.inferno;

import inferno.data2.ANode;
import inferno.sim.Param;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;

/**
 * Writes a small plain-text results file for a loaded model.
 */
public class PFRWriter {
  private PFRWriter() {
  }

  /**
   * Writes basePath/baseName.pfr (UTF-8): a line "nodes N", the N node names one a line in KB
   * order, then a line "occupants M".
   */
  public static void createResultsFiles(MerlinData md, File basePath, String baseName, InfernoUtil.KBInfo kbi,
          Param p) throws IOException {
    File f = new File(basePath, baseName + ".pfr");

    try (BufferedWriter w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
      w.write("nodes " + kbi.kb.getNodes().size());
      w.newLine();

      for (ANode n : kbi.kb.getNodes()) {
        w.write(n.name);
        w.newLine();
      }

      w.write("occupants " + kbi.kb.getOccs().size());
      w.newLine();
    }
  }
}
