package inferno.data2;

import java.io.Serializable;

/**
 * A set of triangles that can be made impassable by an event. The type token of its input line
 * serves as its name. The id (its position in the KB's list), material and arg1 of the input are
 * not used by the engine.
 */
public class Blockage implements Serializable {
	private static final long serialVersionUID = 1L;
	/** The type token of the input line; events look blockages up by it. */
	public final String name;
	private final int[] d_triIds;

	public Blockage(int id, String type, Material mat, double arg1, int[] triIds) {
		name = type;
		// Not copied, so the parser's in-place remapping through getTriIds changes this blockage's
		// ids.
		d_triIds = triIds;
	}

	/**
	 * Returns the live array of triangle ids; the parser remaps it in place from file order to mesh
	 * indices.
	 */
	public int[] getTriIds() {
		return d_triIds;
	}
}
