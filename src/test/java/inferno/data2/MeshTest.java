/*
 * Checks the mesh's geometric queries on the parsed example model: clear passage for a disc, the
 * first wall a moving disc hits, boundaries within a radius, wall sliding, exit seek points,
 * triangle lookup, trimming and stacked floors. JUnit 4 makes one instance per test method, so the
 * constructor reloads the KB and a door closed or triangle blocked in one test does not reach
 * another.
 */
package inferno.data2;

import static inferno.parse2.SimpleParserTest.edge;
import static org.junit.Assert.*;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.parse2.SimpleParserTest;
import inferno.sim.EngineOp;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;

/**
 * Geometry queries on the example model: Room00 is x 0..5, Room02 x 5..10 (y 0..4); the door edge
 * is x = 5, y 1.5..2.5, the exit edge x = 10, y 1.5..2.5.
 */
public class MeshTest {
	private final KB kb;
	private final Mesh m;
	private final ANode door;
	/**
	 * Once the door is closed, its edge acts as a wall for queries given doors or doorPaths;
	 * acceptAll ignores the closing.
	 */
	private final Predicate<WingedEdge> doors = EdgeFilters.rejectAllClosedDoors();
	private final Predicate<PathChange> doorPaths = PathFilters.filterEdges(doors);

	public MeshTest() throws Exception {
		kb = SimpleParserTest.example();
		m = kb.getMesh();
		door = kb.getNodes().get(1);
	}

	private TriPoint tp(double x, double y) {
		Point3d p = new Point3d(x, y, 0);
		return new TriPoint(m.getTri(p), p);
	}

	private void setDoorClosed(boolean closed) {
		// Closing passes ITimeEstimate.FOREVER and opening passes null; the operation runs with a
		// null argument.
		new EngineOp.SetDoorClosed(door, closed ? ITimeEstimate.FOREVER : null).run(null);
	}

	/**
	 * The boundary edges reported within r of (x, y), asserting that each reported distance is at
	 * most r.
	 */
	private Set<WingedEdge> walls(double x, double y, double r) {
		Set<WingedEdge> ret = new HashSet<>();
		for (Mesh.BoundaryDist b : m.getCloseBoundaries(m.getTri(new Point3d(x, y, 0)), new Point3d(x, y, 0), null, r, doorPaths)) {
			assertTrue(b.dist <= r);
			ret.add(b.edge);
		}
		return ret;
	}

	@Test
	public void pathThroughWallIsObstructedThroughDoorUntilItCloses() {
		assertTrue(m.isPathObstructed(tp(2, 0.5), tp(7, 0.5), 0, EdgeFilters.acceptAll()));
		assertFalse(m.isPathObstructed(tp(2, 2), tp(7, 2), 0.4, doors));
		// The doorway spans y 1.5..2.5, so a disc of diameter 0.8 fits and one of diameter 1.2
		// does not.
		assertTrue(m.isPathObstructed(tp(2, 2), tp(7, 2), 0.6, doors)); // 1 m door
		// a disc already touching a wall may move along it, not towards it
		assertFalse(m.isPathObstructed(tp(4.8, 0.3), tp(4.8, 1.2), 0.25, doors));
		// The start is 0.2 from the wall at x = 5, less than the radius 0.25, and ending at x 4.9
		// moves towards that wall.
		assertTrue(m.isPathObstructed(tp(4.8, 0.3), tp(4.9, 1.2), 0.25, doors));
		setDoorClosed(true);
		assertTrue(m.isPathObstructed(tp(2, 2), tp(7, 2), 0.4, doors));
		assertFalse(m.isPathObstructed(tp(2, 2), tp(7, 2), 0, EdgeFilters.acceptAll()));
		setDoorClosed(false);
		m.getTri(new Point3d(7, 2, 0)).blocked = true;
		assertTrue(m.isPathObstructed(tp(2, 2), tp(7, 2), 0, doors));
	}

	@Test
	public void movingDiscStopsAtFirstWall() {
		Mesh.SphereTrace h = m.traceMovingSphere(tp(2, 0.5), 0.25, new Vector3d(2, 0, 0), doorPaths, 10);
		assertEquals(1.375, h.t, 1e-9); // 2.75 m in units of |dir| = 2
		assertSame(edge(m, 1, 2), h.boundary);
		assertTrue(h.loc.p.epsilonEquals(new Point3d(4.75, 0.5, 0), 1e-9));
		assertSame(m.getTri(h.loc.p), h.loc.tri);
		assertNull(m.traceMovingSphere(tp(2, 0.5), 0.25, new Vector3d(2, 0, 0), doorPaths, 2.7));
		// touching a wall: moving away is free, moving into it is hit at once
		assertNull(m.traceMovingSphere(tp(4.8, 0.5), 0.25, new Vector3d(-1, 0, 0), doorPaths, 3));
		assertEquals(0, m.traceMovingSphere(tp(4.8, 0.5), 0.25, new Vector3d(1, 0, 0), doorPaths, 3).t, 0);
		assertNull(m.traceMovingSphere(tp(2, 2), 0.25, new Vector3d(1, 0, 0), doorPaths, 5));
		setDoorClosed(true);
		h = m.traceMovingSphere(tp(2, 2), 0.25, new Vector3d(1, 0, 0), doorPaths, 5);
		assertSame(edge(m, 2, 3), h.boundary);
		// The closed door edge at x = 5 is met when the centre reaches 4.75, which is 2.75 from x
		// 2 along a unit direction.
		assertEquals(2.75, h.t, 1e-9);
	}

	@Test
	public void wallsWithinRadiusAreFound() {
		assertEquals(Set.of(edge(m, 1, 2)), walls(4.8, 0.5, 0.4));
		// The door's ends at y 1.5 and 2.5 are sqrt(0.2² + 0.5²) ≈ 0.54 away, within 0.6, so the
		// walls on both sides of the door are found.
		assertEquals(Set.of(edge(m, 1, 2), edge(m, 3, 4)), walls(4.8, 2, 0.6));
		setDoorClosed(true);
		assertEquals(Set.of(edge(m, 1, 2), edge(m, 3, 4), edge(m, 2, 3)), walls(4.8, 2, 0.6));
	}

	@Test
	public void wallSliderSlidesAlongWallItMeets() throws Exception {
		OccAgent a = kb.getAgents().get(0);
		a.getOcc().loc.set(4.85, 0.5, 0);
		SeekCurve sc = Util.generateSeekCurve(kb, a, new LineSeg3D(new Point3d(4.85, 0.5, 0), new Point3d(5.85, 1.5, 0)),
				EdgeFilters.acceptAll());
		// The wall at x = 5 is 0.15 away, so the slide drops the x part of (1, 1), leaving (0, 1).
		assertTrue(sc.wallSlider.slide(new Vector3d(1, 1, 0), false).epsilonEquals(new Vector3d(0, 1, 0), 1e-9));
		assertTrue(sc.wallSlider.slide(new Vector3d(0.5, -0.5, 0), false).epsilonEquals(new Vector3d(0, -0.5, 0), 1e-9));
		// a direction already free comes back unit when asked to
		assertTrue(sc.wallSlider.slide(new Vector3d(-2, 0, 0), true).epsilonEquals(new Vector3d(-1, 0, 0), 1e-9));
		// into the corner of two walls: no way on
		a.getOcc().loc.set(4.85, 0.1, 0);
		sc = Util.generateSeekCurve(kb, a, sc.curve, EdgeFilters.acceptAll());
		assertEquals(0, sc.wallSlider.slide(new Vector3d(1, -1, 0), false).length(), 1e-9);
	}

	@Test
	public void exitSeekPicksDoorPointClearOfEdgeEnds() {
		WingedEdge d = edge(m, 2, 3);
		TriPoint backup = tp(4, 2);
		ExitSeek es = new ExitSeek(m, d, backup, 0.3, doors);
		TriPoint p = es.updateSeekPt(tp(3, 0.2), 0.3, m);
		// The point is clamped to 1.5 + 0.3 = 1.8, one radius clear of the edge's end.
		assertTrue(p.p.epsilonEquals(new Point3d(5, 1.8, 0), 1e-9));
		assertTrue(p.tri == d.t1 || p.tri == d.t2);
		assertEquals(2.1, es.updateSeekPt(tp(3, 2.1), 0.3, m).p.y, 1e-9);
		assertTrue(es.updateVisibility(tp(3, 2.1), 0.3, m));
		// Radius 0.6 exceeds the door's half width 0.5, leaving no clear range, so the middle,
		// 2.0, is taken.
		assertEquals(2.0, new ExitSeek(m, d, backup, 0.6, doors).updateSeekPt(tp(3, 0.2), 0.6, m).p.y, 1e-9);
		// Seen from y 3.9, the point on the exit edge is clamped to 2.5 − 0.3 = 2.2.
		assertTrue(new ExitSeek(m, edge(m, 7, 8), tp(9, 2), 0.3, doors).updateSeekPt(tp(9, 3.9), 0.3, m).p
				.epsilonEquals(new Point3d(10, 2.2, 0), 1e-9));
		// a closed door hides the point on it, and the backup point is sought
		setDoorClosed(true);
		assertTrue(es.updateVisibility(tp(3, 2.1), 0.3, m));
		assertSame(backup, es.getSeekPt());
	}

	@Test
	public void lookupTrimAndOverlappingFloors() throws Exception {
		for (Tri t : m.findTris(new AABox(new Point3d(6, 1, -1), new Point3d(7, 2, 1))))
			assertSame(kb.getNodes().get(2), t.node);
		// The box x 6..7, y 1..2 meets four triangles, all belonging to node 2.
		assertEquals(4, m.findTris(new AABox(new Point3d(6, 1, -1), new Point3d(7, 2, 1))).size());
		assertNull(m.getTri(new Point3d(10.5, 2, 0)));

		kb.trimMeshes(0.1);
		WingedEdge diag = edge(m, 0, 2), wall = edge(m, 0, 1);
		// Edge 0-2 is pulled in by 0.1 at each end, while edge 0-1 keeps its own first vertex
		// point as trim1.
		assertEquals(0.1, diag.trim1.distance(diag.v1().p), 1e-9);
		assertEquals(0.1, diag.trim2.distance(diag.v2().p), 1e-9);
		assertSame(wall.v1().p, wall.trim1);

		Mesh two = SimpleParserTest.parse(String.join("\n", "[nodes]", "F0", "F1", "[verts]", "0 0 0", "4 0 0", "4 4 0",
				"0 4 0", "0 0 3", "4 0 3", "4 4 3", "0 4 3", "[navmesh]", "0 open 0 1 2", "0 open 0 2 3", "1 open 4 5 6",
				"1 open 4 6 7", "")).getMesh();
		// The two floors share one plan at z 0 and 3, and the lookup picks by height: z 2.9 finds
		// the upper floor's first triangle and z 0.2 the lower floor's.
		assertSame(two.getTris()[2], two.getTri(new Point3d(3, 1, 2.9)));
		assertSame(two.getTris()[0], two.getTri(new Point3d(3, 1, 0.2)));
	}
}
