package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

/**
 * A named region whose density is reported.
 */
public class Region implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String name;
	/**
	 * Both fields are final and are set only in the constructor.
	 */
	public final AABox area;

	public Region(String name, AABox area) {
		this.name = name;
		this.area = area;
	}
}
