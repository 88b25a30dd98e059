/*
 * Maps one double input to one double output.
 */
package inferno.data2.value;

public interface IFunction1d {
	double get(double x);
}
