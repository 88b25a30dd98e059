/*
 * Turns each mesh triangle into one filled GL_TRIANGLES primitive with no layer key, so no display
 * filter can hide it.
 */
package inferno.vis.rend;

import inferno.data2.Tri;
import inferno.sim.KB;

import java.util.List;

import org.lwjgl.opengl.GL11;

/**
 * Renderer of mesh triangles: filled, shaded by the kind of their node; blocked ones dark.
 */
public class RendTri extends ARend<Tri>
	{
	private static final float[] ROOM = rgba(0.88, 0.88, 0.88, 1);
	private static final float[] DOOR = rgba(0.75, 0.92, 0.75, 1);
	private static final float[] STAIR = rgba(0.80, 0.85, 0.96, 1);
	private static final float[] BLOCKED = rgba(0.45, 0.45, 0.45, 1);

	public void add(KB kb, List<Tri> tris, List<Prim> out)
		{
		for (Tri t : tris)
			{
			// Blocked takes precedence over the node's kind; a triangle without a node is drawn as
			// room.
			float[] c = t.blocked ? BLOCKED
				: t.node != null && t.node.isDoor() ? DOOR
				: t.node != null && t.node.stairData != null ? STAIR : ROOM;

			out.add(new Prim(GL11.GL_TRIANGLES, t, xy(t.v[0].p, t.v[1].p, t.v[2].p), c));
			}
		}
	}
