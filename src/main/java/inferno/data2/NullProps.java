package inferno.data2;

/**
 * Props that keep nothing, for when no view is open.
 */
public class NullProps extends Props {
	private static final long serialVersionUID = 1L;

	public NullProps() { }

	/**
	 * Debug values are thrown away for every occupant, so nothing set here can be read back.
	 */
	@Override public void setDbg(Occupant occ, String key, Object value) { }
}
