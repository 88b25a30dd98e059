package inferno.sim;

import inferno.data2.Occupant;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Writes the binary occupant time history: one frame of occupant states per vis time.
 * <p>
 * Custom header: int count, then per agent: int id, UTF name, float radius, float height, three
 * colour bytes. Frame: int count, then per agent: int id, float x, y, z, float facing x, y, float
 * speed, byte done (1) or active (0).
 */
public class OccVisWriter extends AVisWriter {
  private static final long serialVersionUID = 1L;

  private static final int VERSION = 1;
  private static final int FLAGS = 0;

  public OccVisWriter(String filename) throws FileNotFoundException {
    super(filename, VERSION, FLAGS);
  }

  @Override
  protected void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException {
    // The header lists every agent of kb.getOccs(). A frame lists the agents it is given, matched
    // to the header by id.
    List<OccAgent> agents = kb.getOccs();
    stream.writeInt(agents.size());
    for (OccAgent a : agents) {
      Occupant occ = a.getOcc();
      stream.writeInt(a.getId());
      stream.writeUTF(occ.name);
      stream.writeFloat((float) occ.radius);
      stream.writeFloat((float) occ.height);
      // writeByte keeps only the low 8 bits of each colour component.
      stream.writeByte(occ.visColor.x);
      stream.writeByte(occ.visColor.y);
      stream.writeByte(occ.visColor.z);
    }
  }

  /**
   * Writes one frame of occupant states at time t.
   */
  public void writeFrame(KB kb, double t, List<OccAgent> agents) {
    try {
      // Takes the position before writing, so the index entry points at the start of this frame.
      long pos = getPos();
      DataOutputStream stream = getStream();
      stream.writeInt(agents.size());
      for (OccAgent a : agents) {
        Point3d p = a.getPos();
        Vector3d f = a.getDirFacing();
        stream.writeInt(a.getId());
        stream.writeFloat((float) p.x);
        stream.writeFloat((float) p.y);
        stream.writeFloat((float) p.z);
        stream.writeFloat((float) f.x);
        stream.writeFloat((float) f.y);
        // Speed is the length of the velocity. The facing keeps x and y only.
        stream.writeFloat((float) a.getVel().length());
        stream.writeByte(a.isDone() ? 1 : 0);
      }
      writeFrameIx(t, pos);
    } catch (IOException e) {
      // The error is printed and the run goes on. No index entry is written for this frame.
      e.printStackTrace();
    }
  }
}
