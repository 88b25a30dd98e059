package inferno.vis.rend;

import inferno.data2.WingedEdge;
import inferno.sim.KB;

import java.util.List;

import org.lwjgl.opengl.GL11;

/**
 * Renderer of mesh edges: walls black, exits blue, doors green (red while closed); the inner
 * edges and the trimmed inner edges on their layers.
 */
public class RendWingedEdge extends ARend<WingedEdge>
	{
	/** Layer key: triangle outlines (the inner edges and the vertices). */
	public interface TRI_OUTLINE_FILTER { }

	/** Layer key: the inner edges as trimming shrank them. */
	public interface TRIMMED_EDGE_FILTER { }

	private static final float[] WALL = rgba(0, 0, 0, 1);
	private static final float[] EXIT = rgba(0, 0.3, 1, 1);
	private static final float[] DOOR = rgba(0, 0.6, 0, 1);
	private static final float[] CLOSED = rgba(0.9, 0, 0, 1);
	private static final float[] INNER = rgba(0.6, 0.6, 0.6, 1);
	private static final float[] TRIMMED = rgba(1, 0.5, 0, 1);

	public void add(KB kb, List<WingedEdge> edges, List<Prim> out)
		{
		for (WingedEdge e : edges)
			{
			double[] xy = xy(e.v1().p, e.v2().p);

			// Exit is checked first, so an edge that also counts as boundary gets the exit colour.
			if (e.isExit())
				out.add(new Prim(GL11.GL_LINES, e, xy, EXIT).size(4));

			else if (e.isBoundary())
				out.add(new Prim(GL11.GL_LINES, e, xy, WALL).size(2));

			else
				{
				// Edges with data are doors, coloured by whether their node is closed at this
				// frame. Door, exit and wall lines have no layer and always show.
				if (e.data != null)
					out.add(new Prim(GL11.GL_LINES, e, xy, e.data.node.isClosed() ? CLOSED : DOOR).size(3));

				else
					out.add(new Prim(GL11.GL_LINES, e, xy, INNER, TRI_OUTLINE_FILTER.class));

				// Every inner edge, door or not, also gets its trimmed span on its own layer.
				out.add(new Prim(GL11.GL_LINES, e, xy(e.trim1, e.trim2), TRIMMED, TRIMMED_EDGE_FILTER.class));
				}
			}
		}
	}
