package inferno.data2;

import java.io.Serializable;

/**
 * A named material of a blockage.
 */
public class Material implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String name;
	public final double refrac;
	public final double scatterDiam;

	public Material(String name, double refrac, double scatterDiam) {
		this.name = name;
		this.refrac = refrac;
		this.scatterDiam = scatterDiam;
	}
}
