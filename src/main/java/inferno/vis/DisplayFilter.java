package inferno.vis;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The filters of the render layers, keyed by layer class. A layer hides the objects its filter
 * rejects; a layer without a filter shows everything.
 */
public class DisplayFilter
	{
	/** Rejects everything. */
	public static final Predicate<Object> FILTER_ALL = o -> false;

	/**
	 * Filters are stored untyped; accept casts each to Predicate<Object>, so a filter must cope
	 * with any object handed in for its key.
	 */
	private final Map<Class<?>, Predicate<?>> d_filters = new HashMap<>();

	/**
	 * Registers the filter of a layer, replacing any earlier one.
	 */
	public void registerFilter(Class<?> key, Predicate<?> filter)
		{
		d_filters.put(key, filter);
		}

	/**
	 * Removes the filter of a layer, so the layer shows again.
	 */
	public void removeFilter(Class<?> key)
		{
		d_filters.remove(key);
		}

	/**
	 * True if the layer shows o.
	 */
	@SuppressWarnings("unchecked")
	public boolean accept(Class<?> key, Object o)
		{
		Predicate<Object> f = (Predicate<Object>) d_filters.get(key);

		// No filter registered means the layer shows everything.
		return f == null || f.test(o);
		}
	}
