package inferno.vis.rend;

/**
 * Renderer of mesh edges.
 */
public class RendWingedEdge
	{
	/** Layer key: triangle outlines. */
	public interface TRI_OUTLINE_FILTER { }

	/** Layer key: the trimmed edges. */
	public interface TRIMMED_EDGE_FILTER { }
	}
