package inferno.vis.rend;

import inferno.data2.Vert;
import inferno.sim.KB;

import java.util.List;

import org.lwjgl.opengl.GL11;

/**
 * Renderer of mesh vertices: points, shown with the triangle outlines.
 */
public class RendVert extends ARend<Vert>
	{
	private static final float[] COLOR = rgba(0.3, 0.3, 0.3, 1);

	public void add(KB kb, List<Vert> verts, List<Prim> out)
		{
		for (Vert v : verts)
			out.add(new Prim(GL11.GL_POINTS, v, xy(v.p), COLOR, RendWingedEdge.TRI_OUTLINE_FILTER.class).size(4));
		}
	}
