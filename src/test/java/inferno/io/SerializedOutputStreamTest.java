package inferno.io;

import static org.junit.Assert.assertEquals;

import inferno.sim.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerializedOutputStreamTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The first open empties the file; a copy restored from a snapshot reopens it at the snapshot's
   * position, dropping what was written after the snapshot.
   */
  @Test
  public void reopenedStreamAppendsAtTheSavedPosition() throws Exception {
    String path = tmp.newFile("s.txt").getPath();
    Files.write(new File(path).toPath(), "old content".getBytes());
    SerializedOutputStream s = new SerializedOutputStream(path);
    PrintStream out = Output.openTxtStream(s);
    out.print("a");
    ByteArrayOutputStream snap = new ByteArrayOutputStream();
    try (ObjectOutputStream o = new ObjectOutputStream(snap)) {
      o.writeObject(s);
    }
    out.print("-lost");
    Output.close(out);
    SerializedOutputStream back;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(snap.toByteArray()))) {
      back = (SerializedOutputStream) in.readObject();
    }
    out = Output.openTxtStream(back);
    out.print("b");
    Output.close(out);
    assertEquals("ab", new String(Files.readAllBytes(new File(path).toPath())));
  }
}
