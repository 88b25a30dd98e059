package inferno.vis.rend;

/**
 * Renderer of occupant agents.
 */
public class RendOccAgent
	{
	/** Layer key: the occupants. */
	public interface OCC_FILTER { }

	/** Layer key: colouring by priority. */
	public interface COLOR_PRIORITY_FILTER { }

	/** Layer key: the full planned path. */
	public interface FULL_PATH_FILTER { }
	}
