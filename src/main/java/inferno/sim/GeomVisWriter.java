package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.Vert;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Writes the binary geometry time history: the static geometry in the header, and the geometry
 * that changes over time in each frame.
 * <p>
 * Custom header: int node count, then per node: UTF name, byte door (1) or room (0); int vertex
 * count, then per vertex float x, y, z; int triangle count, then per triangle three int vertex
 * indices and the int node index (-1 for none). Frame: int door count, then per door (in node
 * order) its int node index and byte closed; int blocked triangle count, then their int indices.
 */
public class GeomVisWriter extends AVisWriter {
  private static final long serialVersionUID = 1L;

  private static final int VERSION = 1;
  private static final int FLAGS = 0;

  public GeomVisWriter(String filename) throws FileNotFoundException {
    super(filename, VERSION, FLAGS);
  }

  @Override
  protected void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException {
    List<ANode> nodes = kb.getNodes();
    stream.writeInt(nodes.size());
    for (ANode n : nodes) {
      stream.writeUTF(n.name);
      // The position in this list is the node index used for triangles and doors in the rest of
      // the file.
      stream.writeByte(n.isDoor() ? 1 : 0);
    }
    Vert[] verts = kb.getMesh().getVerts();
    stream.writeInt(verts.length);
    for (Vert v : verts) {
      // Coordinates are narrowed to float, keeping about seven significant digits.
      stream.writeFloat((float) v.p.x);
      stream.writeFloat((float) v.p.y);
      stream.writeFloat((float) v.p.z);
    }
    Tri[] tris = kb.getMesh().getTris();
    stream.writeInt(tris.length);
    for (Tri t : tris) {
      for (Vert v : t.v) {
        // Vertex indices must match the positions in getVerts, which is the order the vertices
        // were written above.
        stream.writeInt(v.index);
      }
      // indexOf gives -1 for a triangle whose node is not in the list, including none; it searches
      // the list once per triangle.
      stream.writeInt(nodes.indexOf(t.node));
    }
  }

  /**
   * Writes one frame of the changing geometry at time t: door states and blocked triangles.
   */
  public void writeFrame(KB kb, double t) {
    try {
      // The position is taken before any frame data so writeFrameIx can record where this frame
      // starts.
      long pos = getPos();
      DataOutputStream stream = getStream();
      stream.writeInt(kb.getDoorNodes().size());
      for (ANode door : kb.getDoorNodes()) {
        stream.writeInt(kb.getNodes().indexOf(door));
        stream.writeByte(door.isClosed() ? 1 : 0);
      }
      Tri[] tris = kb.getMesh().getTris();
      // Counted first because the count precedes the indices in the frame.
      int blocked = 0;
      for (Tri tri : tris) {
        if (tri.blocked) blocked++;
      }
      stream.writeInt(blocked);
      for (Tri tri : tris) {
        if (tri.blocked) stream.writeInt(tri.index);
      }
      writeFrameIx(t, pos);
    } catch (IOException e) {
      // A failed write is printed and not thrown; writeFrameIx is then skipped, so this frame is
      // not indexed.
      e.printStackTrace();
    }
  }
}
