package inferno.data2;

/**
 * A material of a blockage, as the input names it. The engine reads none of its values.
 */
public class Material {
	/**
	 * All three arguments are dropped, so two materials with the same name are still different
	 * objects.
	 */
	public Material(String name, double refrac, double scatterDiam) {
	}
}
