package inferno.data2;

import java.io.Serializable;

/**
 * A set of triangles that can be made impassable by an event. The type token of its input line
 * serves as its name.
 */
public class Blockage implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Position in the KB's blockage list. */
	public final int id;
	/** The type token of the input line; events look blockages up by it. */
	public final String name;
	/** May be null. */
	public final Material mat;
	public final double arg1;
	private final int[] d_triIds;

	public Blockage(int id, String type, Material mat, double arg1, int[] triIds) {
		this.id = id;
		name = type;
		this.mat = mat;
		this.arg1 = arg1;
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
