package inferno.data2.value;

import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A piecewise-linear function {@code f(x)}.
 */
public class PiecewiseFunction1d implements IFunction1d, Serializable {
	static final long serialVersionUID = 1;
	/** List of input {@code x} values. */
	public final double[] x;
	/** List of associated output {@code y} values. */
	public final double[] y;
	/** True if this function should use the end two points to extrapolate the out-of-bound values. */
	public final boolean extrapolate;

	/**
	 * Creates a new piecewise linear function with the given source data.
	 * @param x The x values of the function; must have the same length as {@code y} and at least two items.
	 * @param y The y values of the function.
	 * @param extrapolate If true, the two outermost points will be used to extrapolate beyond the given x values.
	 *   Otherwise, the outermost y values will just be repeated.
	 */
	public PiecewiseFunction1d(double[] x, double[] y, boolean extrapolate) {
		// The x values must be sorted ascending for the binary search in get to be valid.
		assert x.length >= 2 && x.length == y.length;
		this.x = x;
		this.y = y;
		this.extrapolate = extrapolate;
	}

	// Extrapolate based on the line through points i1 and i2
	private final double extrapolate(double xq, int i1, int i2) {
		double x1 = x[i1], y1 = y[i1];
		double m = (y[i2] - y1) / (x[i2] - x1);
		return m * xq + (y1 - m * x1);
	}

	@Override public double get(double xq) {
		// An exact match returns its y; otherwise the insertion point picks the bracketing
		// segment.
		int i = Arrays.binarySearch(x, xq);
		if (i < 0) {
			i = -i - 1;
			// Below the first x, either extend the first segment or clamp to y[0]. E.g. points
			// (0,0),(1,2) give f(-1) = -2 when extrapolating, else 0.
			if (i == 0) return (extrapolate ? extrapolate(xq,0,1) : y[0]);
			if (i == x.length) return (extrapolate ? extrapolate(xq,x.length-2,x.length-1) : y[(y.length-1)]);
			// Between x[i-1] and x[i]; e.g. (0,0),(2,4) give f(1) = 2.
			return KnownFuncs.linInterp(x[i-1], y[i-1], x[i], y[i], xq);
		} else
			return y[i];
	}
}
