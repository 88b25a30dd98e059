package inferno.data2;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Debug values per occupant for the view. Safe to call from the parallel steering phase.
 */
public class Props implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Both levels are concurrent maps so steering threads can write without locks. Occupant does
	 * not override equals, so entries are kept per instance.
	 */
	private final Map<Occupant, Map<String, Object>> d_dbg = new ConcurrentHashMap<>();

	public Props() { }

	/** Stores a debug value; null clears it. */
	public void setDbg(Occupant occ, String key, Object value) {
		// Clearing never creates an inner map for an occupant that has none.
		if (value == null) {
			Map<String, Object> m = d_dbg.get(occ);
			if (m != null) m.remove(key);
		} else
			d_dbg.computeIfAbsent(occ, o -> new ConcurrentHashMap<>()).put(key, value);
	}
}
