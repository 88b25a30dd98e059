package inferno.data2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.units.IUnitSrc;

/**
 * Collects triangles and edge marks, then builds the {@link Mesh}. Triangles keep the order in
 * which they were added.
 */
public class MeshBuilder {
	/** Handle of an added triangle. */
	public static class MTri {
		private final int d_index;
		private final ANode d_node;
		private final Terrain d_terrain;
		private final int d_v1, d_v2, d_v3;

		private MTri(int index, ANode node, Terrain terrain, int v1, int v2, int v3) {
			d_index = index;
			d_node = node;
			d_terrain = terrain;
			d_v1 = v1;
			d_v2 = v2;
			d_v3 = v3;
		}
	}

	private static final double EPS_AREA = 1e-9;

	private final List<Point3d> d_verts;
	private final List<MTri> d_tris = new ArrayList<>();
	/**
	 * The sorted vertex indices form the key, so the same three vertices in any order count as a
	 * duplicate.
	 */
	private final Set<List<Integer>> d_triKeys = new HashSet<>();
	/**
	 * Keyed by edgeKey, so a later mark on the same edge replaces the earlier door.
	 */
	private final Map<Long, ANode> d_doorEdges = new HashMap<>();
	private final Map<Long, ANode> d_exitEdges = new HashMap<>();
	private final Set<Long> d_boundaryEdges = new HashSet<>();

	/**
	 * @param verts the parser's live vertex list; vertex indices refer to it
	 */
	public MeshBuilder(List<Point3d> verts) {
		d_verts = verts;
	}

	/**
	 * Adds a triangle owned by node. Returns null to reject it: a null terrain (an unknown terrain
	 * word), a bad vertex index, a triangle that is degenerate in plan, or a duplicate.
	 */
	public MeshBuilder.MTri addTri(ANode node, Terrain ter, int v1, int v2, int v3) {
		int n = d_verts.size();
		if (ter == null) return null;
		if (v1 < 0 || v2 < 0 || v3 < 0 || v1 >= n || v2 >= n || v3 >= n) return null;
		if (v1 == v2 || v2 == v3 || v1 == v3) return null;
		Point3d p1 = d_verts.get(v1), p2 = d_verts.get(v2), p3 = d_verts.get(v3);
		Vector3d a = new Vector3d(p2.x - p1.x, p2.y - p1.y, 0);
		Vector3d b = new Vector3d(p3.x - p1.x, p3.y - p1.y, 0);
		// Twice the signed area in plan. Legs (1, 0) and (0, 1e-10) give 1e-10, which is rejected.
		if (Math.abs(a.x * b.y - a.y * b.x) <= EPS_AREA) return null;
		int[] sorted = new int[] { v1, v2, v3 };
		Arrays.sort(sorted);
		if (!d_triKeys.add(List.of(sorted[0], sorted[1], sorted[2]))) return null;
		// Rejected triangles take no index, so indices stay dense and tris[m.d_index] below fills
		// every slot.
		MTri t = new MTri(d_tris.size(), node, ter, v1, v2, v3);
		d_tris.add(t);
		return t;
	}

	/**
	 * The index t has in the finished mesh.
	 *
	 * @throws IOException for null, which an unknown file id looks up
	 */
	public int indexOf(MeshBuilder.MTri t) throws IOException {
		// addTri's null rejection ends up here as an IOException.
		if (t == null) throw new IOException("Invalid tri index: no such navmesh triangle");
		return t.d_index;
	}

	public void addDoorEdge(ANode door, int v1, int v2) {
		d_doorEdges.put(edgeKey(v1, v2), door);
	}

	public void addExitDoorEdge(ANode door, int v1, int v2) {
		d_exitEdges.put(edgeKey(v1, v2), door);
	}

	public void addBoundaryEdge(int v1, int v2) {
		d_boundaryEdges.add(edgeKey(v1, v2));
	}

	/**
	 * Builds the mesh: triangles in addition order, counter-clockwise from +z, the winged edges with
	 * their door, exit and boundary marks, and each node's triangles and door edges.
	 *
	 * @param sink not used: an edge with two triangles on one side, or an edge mark that names no
	 *   edge of the mesh, raises IOException instead
	 * @param units the unit of the coordinates; the parser passes metres, and nothing is converted
	 */
	public Mesh finish(List<?> sink, IUnitSrc units) throws IOException {
		Vert[] verts = new Vert[d_verts.size()];
		for (int i = 0; i < verts.length; i++)
			verts[i] = new Vert(i, d_verts.get(i));
		Tri[] tris = new Tri[d_tris.size()];
		Map<Long, WingedEdge> edges = new LinkedHashMap<>();
		for (MTri m : d_tris) {
			Vert a = verts[m.d_v1], b = verts[m.d_v2], c = verts[m.d_v3];
			// Clockwise triangles in plan are turned counter-clockwise by swapping b and c.
			if ((b.p.x - a.p.x) * (c.p.y - a.p.y) - (b.p.y - a.p.y) * (c.p.x - a.p.x) < 0) {
				Vert t = b;
				b = c;
				c = t;
			}
			Tri tri = new Tri(m.d_index, a, b, c, m.d_node, m.d_terrain);
			for (int i = 0; i < 3; i++) {
				Vert n1 = tri.v[i], n2 = tri.v[(i + 1) % 3];
				// The edge's base direction is set by the first triangle that uses it. Each side
				// holds at most one triangle, so a third user, or two with the same winding,
				// throws.
				WingedEdge e = edges.computeIfAbsent(edgeKey(n1.index, n2.index), k -> new WingedEdge(n1, n2));
				boolean fwd = e.base.n1 == n1;
				if ((fwd ? e.t1 : e.t2) != null)
					throw new IOException(String.format("navmesh edge %d-%d has two triangles on one side", n1.index, n2.index));
				if (fwd)
					e.t1 = tri;
				else
					e.t2 = tri;
				tri.eu[i] = new WingedEdgeUse(e, tri, fwd);
			}
			tris[m.d_index] = tri;
			// Nodes gain triangles and area on every call, so finish must run only once.
			m.d_node.addTri(tri);
		}
		// Door marks go first, then exit marks, then boundary marks. An edge in both door maps
		// ends with the exit's door, and a door edge can also be flagged boundary.
		for (Map.Entry<Long, ANode> d : d_doorEdges.entrySet())
			markDoor(findEdge(edges, d.getKey()), d.getValue());
		for (Map.Entry<Long, ANode> d : d_exitEdges.entrySet())
			markDoor(findEdge(edges, d.getKey()), d.getValue()).setExit(true);
		for (long k : d_boundaryEdges)
			findEdge(edges, k).setBoundary(true);
		// LinkedHashMap keeps edges in first-use order, which follows triangle order.
		return new Mesh(tris, verts, edges.values().toArray(new WingedEdge[0]));
	}

	private static WingedEdge findEdge(Map<Long, WingedEdge> edges, long key) throws IOException {
		WingedEdge e = edges.get(key);
		if (e == null)
			throw new IOException(String.format("edge %d-%d is not an edge of the navmesh", key >>> 32, key & 0xffffffffL));
		return e;
	}

	/** Gives e the door's data and lists it with the door and the nodes on both sides. */
	private static WingedEdge markDoor(WingedEdge e, ANode door) {
		e.data = new WingedEdge.Data(door);
		for (ANode n : new ANode[] { door, e.getNode1(), e.getNode2() })
			if (n != null && !n.getDoorEdges().contains(e))
				n.addDoorEdge(e);
		return e;
	}

	private static long edgeKey(int v1, int v2) {
		int lo = Math.min(v1, v2), hi = Math.max(v1, v2);
		// (7, 3) and (3, 7) both give 3 << 32 | 7, so the key does not depend on direction.
		return ((long)lo << 32) | (hi & 0xffffffffL);
	}
}
