package inferno;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.Param;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Starts a simulation: reads the input file given as the only argument, names the outputs after
 * it (in the working directory) and runs the engine until it ends.
 */
public class Main {

  public static void main(String[] args) throws Exception {
    if(args.length != 1) {
      System.err.println("usage: inferno.Main <input file>");
      System.exit(1);
    }
    SimpleParser parser;
    try (InputStream in = new FileInputStream(args[0])) {
      parser = new SimpleParser(in);
      // Drops the directory and only the last extension, so "runs/tower.v2.txt" becomes
      // "tower.v2".
      parser.getParam().setOutputBase(new File(args[0]).getName().replaceFirst("\\.[^.]*$", ""));
      parser.run();
    }
    // The input stream is already closed here; the engine is built from the parsed KB and
    // parameters.
    Engine engine = new Engine(null, parser.getKB(), parser.getParam(), null);
    engine.run();
    engine.waitUntilFinished(100);
  }
}
