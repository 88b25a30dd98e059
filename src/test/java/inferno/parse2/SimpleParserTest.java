/*
 * Checks that SimpleParser turns the sectioned text format into a KB of nodes, navigation mesh,
 * agents, elevators, blockages, cameras, events and density regions. It uses the bundled example,
 * a synthetic text that touches every section, and single-edit variants of the example that must
 * fail with a given IOException message. The static helpers parse, example and exampleText are
 * shared with other tests, which build their models from them. example reads the classpath copy of
 * example.txt, while exampleText reads the source-tree file relative to the working directory, so
 * the tests that edit the text need to run from the project root. The last test drives the
 * ParseTxt and ParsePth loaders over the same text.
 */
package inferno.parse2;

import static org.junit.Assert.*;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.DoorDir;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Terrain;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitTime;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.test.ParsePth;
import inferno.test.ParseTxt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleParserTest {
	/**
	 * A fresh directory for each test, removed afterwards; only the ParsePth round trip writes to
	 * it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs the parser over the UTF-8 bytes of the text and returns its KB; parse errors leave as
	 * IOException, which assertFails depends on.
	 */
	public static KB parse(String text) throws Exception {
		SimpleParser p = new SimpleParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		p.run();
		return p.getKB();
	}

	public static KB example() throws Exception {
		// The try-with-resources closes the resource stream once the parser has run, whether or
		// not it throws.
		try (InputStream in = SimpleParserTest.class.getResourceAsStream("/example.txt")) {
			SimpleParser p = new SimpleParser(in);
			p.run();
			return p.getKB();
		}
	}

	/**
	 * Returns the raw example text so tests can apply String.replace or append sections before
	 * parsing it.
	 */
	static String exampleText() throws IOException {
		return new String(Files.readAllBytes(new File("src/main/resources/example.txt").toPath()), StandardCharsets.UTF_8);
	}

	/** The edge between two file vertex indices. */
	public static WingedEdge edge(Mesh m, int v1, int v2) {
		// Linear search that matches either orientation, because a winged edge may store its ends
		// in either order; it compares the file's vertex numbers (index), not positions, and
		// returns null when no edge joins the two, so callers that dereference the result get a
		// NullPointerException.
		for (WingedEdge e : m.getEdges())
			if ((e.v1().index == v1 && e.v2().index == v2) || (e.v1().index == v2 && e.v2().index == v1)) return e;
		return null;
	}

	@Test
	public void exampleBecomesModel() throws Exception {
		KB kb = example();
		List<ANode> n = kb.getNodes();
		// Nodes keep their file order, so a node's list position equals its number in the example.
		assertEquals("Room00", n.get(0).name);
		assertEquals("Exit03", n.get(3).name);
		assertEquals(0.025, kb.getParams().dt_init, 0);
		ANode door = n.get(1), exit = n.get(3);
		assertTrue(door.isDoor() && exit.isDoor());
		// The inner door links Room00 on its left and Room02 on its right, has unlimited flow and
		// no queue, while the exit has a queue and nothing on its right.
		assertSame(n.get(0), door.getLeft());
		assertSame(n.get(2), door.getRight());
		assertSame(IDoorFlowrate.UNLIMITED, door.getFlowrate());
		assertNull(door.doorQueue);
		assertNotNull(exit.doorQueue);
		assertNull(exit.getRight());

		Mesh m = kb.getMesh();
		// The example's ten triangles are split four to Room00 and six to Room02.
		assertEquals(10, m.getTris().length);
		assertEquals(4, n.get(0).getMesh().size());
		assertEquals(6, n.get(2).getMesh().size());
		// Each triangle must sit at its own index in the array, be flat with an upward unit
		// normal, and carry open terrain and the identity speed modifier.
		for (Tri t : m.getTris()) {
			assertSame(t, m.getTris()[t.index]);
			assertEquals(1.0, t.normal.z, 1e-12);
			assertSame(Terrain.OPEN, t.terrain);
			assertSame(SpeedModifier.IDENTITY, t.getSpeedModifier());
			for (int i = 0; i < 3; i++) {
				// The forward flag tells which side of the shared winged edge the triangle is on:
				// forward uses t1 and v1, otherwise t2 and v2, and that vertex must be the
				// triangle's i-th corner.
				WingedEdgeUse u = t.eu[i];
				assertSame(t, u.forward ? u.wedge.t1 : u.wedge.t2);
				assertSame(t.v[i], u.forward ? u.wedge.v1() : u.wedge.v2());
			}
		}
		// t1 lies to the left of n1 -> n2
		for (WingedEdge e : m.getEdges())
			if (e.t1 != null) {
				Point3d a = e.v1().p, b = e.v2().p, c = e.t1.center;
				// The z of the cross product (b - a) x (c - a) is positive when c lies left of a
				// to b; for a = (0,0), b = (1,0), c = (0.5,1) it is 1·1 - 0·0.5 = 1.
				assertTrue((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x) > 0);
			}
		// Edge 2-3 carries Door01: it is neither wall nor exit, joins two different non-null
		// nodes, and each of those nodes lists it among its door edges.
		WingedEdge d = edge(m, 2, 3);
		assertSame(door, d.data.node);
		assertFalse(d.isBoundary() || d.isExit());
		assertTrue(d.getNode1() != d.getNode2() && d.getNode1() != null && d.getNode2() != null);
		assertTrue(n.get(0).getDoorEdges().contains(d) && n.get(2).getDoorEdges().contains(d));
		// Edge 7-8 is the exit edge, counted as an exit rather than a boundary.
		WingedEdge x = edge(m, 7, 8);
		assertTrue(x.isExit() && !x.isBoundary());
		assertSame(exit, x.data.node);
		assertTrue(edge(m, 0, 1).isBoundary() && edge(m, 6, 7).isBoundary());
		// Edge 0-2 is a diagonal inside Room00, with no attached data and not a wall.
		assertNull(edge(m, 0, 2).data);
		assertFalse(edge(m, 0, 2).isBoundary());

		assertEquals(4, kb.getAgents().size());
		// occ3 is the fourth agent; its triangle must be the one the mesh finds at its location,
		// and its first goal is an exit goal with no listed exits.
		Occupant o = kb.getAgents().get(3).getOcc();
		assertEquals("occ3", o.name);
		assertEquals(3, o.id);
		assertEquals(new Point3d(2.5, 3, 0), o.loc);
		assertSame(n.get(0), o.curNode);
		assertSame(m.getTri(o.loc), o.tri);
		assertEquals(0.2286, o.radius, 1e-6);
		assertTrue(o.goal.get(0) instanceof ExitGoal);
		assertNull(((ExitGoal) o.goal.get(0)).getExits());
	}

	/**
	 * Every section appears once, along with inputs the parser must tolerate: an unknown param
	 * key, an unknown profile step (DANCE) and an occupant at (50, 50) off the mesh. The trailing
	 * empty element ends the text with a newline. The stair triangles use vertices 4 and 5 at z =
	 * 2.
	 */
	static final String FULL = String.join("\n",
			"[version]", "6",
			"[param]", "max_time 60", "out_summary \"my summary.txt\"", "reactive_steering false", "no_such_key 1",
			"[materials]", "m0: glass 1.5 0.25",
			"[curves]", "0: type=1d format=pw extrapolate=false 0 1.0 2 0.5",
			"[nodes]", "0: Room0", "1: Door1", "2: Stair2", "3: Exit3",
			"[doors]", "1: 1 4.0 0 2 1.2 dir+", "3: 3 4.0 2 - - dir-",
			"[stairs]", "2 0.0 2.0",
			"[verts]", "0: 0 0 0", "1: 4 0 0", "2: 4 4 0", "3: 0 4 0", "4: 8 0 2", "5: 8 4 2",
			"[navmesh]", "0: 0 open 0 1 2", "1: 0 open 0 3 2", "2: 2 stair 1 4 5", "3: 2 stair 1 5 2",
			"[edges]", "door 1 1 2", "exit_door 3 4 5", "boundary 0 1", "boundary 3 0", "boundary 2 3",
			"boundary 1 4", "boundary 5 2",
			"[profiles]", "0: GOTO POINT (2, 1, 0) 0.5; WAIT POINT (1,2,0) 0.5 10; GOTO EXIT (3)",
			"1: GOTO OCCUPANT 0 1.0; WAIT_INTERVAL 2; WAIT_TIME 30; WAIT_UNTIL_INSIDE 2; GOTO ROOM 0 2; GOTO nearest; DANCE",
			"[occupants]",
			"0: a Default 0 1 1 0 maxvel=1.5 radius=0.25 cr=1 cg=0 cb=0 fundamental=0 obeyonewaydoors=false rseed=42 priority=3 delay=2",
			"1: b Default 1 2 2 0 reqassist=true",
			"2: c Default 0 50 50 0",
			"[elevator-discharge]", "0: 0 1.0 2.5 3.0 3.0", "1: 2 1.0 2.0 1.0 1.0",
			"[elevator-level-data]", "0 2 1 0.5 0.2 1.0", "0 0 0 3.0 4.0 0.5 0.2 1.0",
			"[elevator-links]", "0 1",
			"[elevator-priority]", "0 1 0",
			"[blockages]", "b0: fire 0 2.5 1 2", "smoke -1 1.0 3",
			"[cameras]", "0: cam1 3D 60 (0,0,10) (0,0,0) (0,1,0) 1.0 (0,0) 0",
			"1: cam2 2D 45 (1,1,5) (1,1,0) (0,1,0) 2.0 (0.5,0.5) 1 (0,0,1) (0,1,2) (3,4,5) (6,7,8)",
			"[events]", "10 add_blockage 1", "10 close_door 1", "20 remove_blockage \"fire\"", "20 add_blockage -1",
			"30 open_door 1", "40 set_speed_mod factor 0.5 0 1",
			"[json]", "{\"type\": \"comfort_dist\", \"density-regions\": [{\"name\": \"R1\", \"min\": \"(0, 0, 0)\", \"max\": \"(4, 4, 3)\"}]}",
			"[meta]", "author: me",
			"");

	@Test
	public void everySectionReachesTheKb() throws Exception {
		KB kb = parse(FULL);
		List<ANode> n = kb.getNodes();
		// The quoted out_summary value keeps its space and loses its quotes.
		assertEquals("my summary.txt", kb.getParams().out_summary);
		assertFalse(kb.getParams().reactive_steering);
		ANode door = n.get(1), stair = n.get(2), exit = n.get(3);
		// dir+ and dir- map to POSITIVE and NEGATIVE, and the dashes on the exit's line leave its
		// flow rate null.
		assertEquals(DoorDir.POSITIVE, door.getDoorDir());
		assertEquals(DoorDir.NEGATIVE, exit.getDoorDir());
		assertEquals(4.0, door.getWidth(), 0);
		assertNull(exit.getFlowrate());
		assertNotNull(exit.doorQueue); // without reactive steering every door queues

		// stairs: sloped triangles, rise 2 over run 4
		assertEquals(0.5, stair.stairData.getSlope(), 1e-9);
		Tri st = kb.getMesh().getTris()[2];
		assertTrue(st.terrain.isStair());
		// With slope 0.5, a plan length of 1 becomes sqrt(1 + 0.5²) = sqrt(1.25) along the stair,
		// and an infinite length stays infinite.
		assertEquals(Math.sqrt(1.25), st.project2dLength(1.0), 1e-9);
		assertEquals(Double.POSITIVE_INFINITY, st.project2dLength(Double.POSITIVE_INFINITY), 0);
		// a clockwise navmesh line comes out counter-clockwise
		assertTrue(kb.getMesh().getTris()[1].normal.z > 0);
		// (1,3) lies in triangle 1, with corners (0,0), (0,4) and (4,4). (6,1,1) lies in stair
		// triangle 2, which runs from (4,0,0) to (8,0,2) to (8,4,2) and has height 1 at x = 6.
		assertSame(kb.getMesh().getTris()[1], kb.getMesh().getTri(new Point3d(1, 3, 0)));
		assertSame(st, kb.getMesh().getTri(new Point3d(6, 1, 1)));

		// occupants: options, shared and delayed profiles, rejected one
		assertEquals(2, kb.getAgents().size());
		Occupant a = kb.getAgents().get(0).getOcc(), b = kb.getAgents().get(1).getOcc();
		assertEquals(1.5, a.maxVel, 1e-6);
		assertEquals(42, a.rseed);
		assertEquals(3, a.priority, 0);
		assertFalse(a.obeyOnewayDoors);
		// fundamental=0 picks curve 0, whose points (0, 1.0) and (2, 0.5) give 0.5 at 2.
		assertEquals(0.5, a.fundamental.get(2), 1e-9);
		// cr=1 becomes the byte 255, which is compared as the signed byte -1.
		assertEquals((byte) 255, a.visColor.x);
		assertTrue(b.reqAssistedBy);
		// Profile 0 has three steps but the list holds four, because delay=2 puts a WaitGoal in
		// front.
		assertEquals(4, a.goal.size());
		assertTrue(a.goal.get(0) instanceof WaitGoal);
		PointGoal pg = (PointGoal) a.goal.get(1);
		// The GOTO POINT target (2,1,0) is located in triangle 0, whose corners are (0,0), (4,0)
		// and (4,4).
		assertSame(kb.getMesh().getTris()[0], pg.getSeekPoint(kb, null).tri);
		assertTrue(a.goal.get(2) instanceof WaitGoal);
		assertEquals(List.of(exit), List.copyOf(((ExitGoal) a.goal.get(3)).getExits()));
		// Occupant b uses profile 1. The unknown DANCE step leaves a null entry at the end, and
		// "GOTO nearest" yields an exit goal with no listed exits, whereas GOTO EXIT with an id
		// list yields that list.
		List<IGoal> g = b.goal;
		assertTrue(g.get(0) instanceof PointGoal);
		assertTrue(g.get(1) instanceof WaitIntervalGoal);
		assertTrue(g.get(2) instanceof WaitTime);
		assertEquals(List.of(stair), List.copyOf(((WaitUntilInsideGoal) g.get(3)).getGoals()));
		assertEquals(List.of(n.get(0), stair), List.copyOf(((RoomGoal) g.get(4)).getRooms()));
		assertNull(((ExitGoal) g.get(5)).getExits());
		assertNull(g.get(6));

		// elevators
		ElevatorLevel l1 = stair.getElevatorLevel(), l0 = n.get(0).getElevatorLevel();
		assertEquals(1, l1.floor);
		assertEquals(0.5, l1.loadWeight, 0);
		assertEquals(0.5, l0.loadWeight, 0); // after the optional per-purpose pair
		// "0 1 0" sets elevator 0's top-priority floors to 1 then 0, and discharge entry 1 ties
		// elevator 1 to node 2.
		assertEquals(List.of(1, 0), kb.getElevatorControl().getElevator(0).getTopPriorityFloors());
		assertSame(n.get(2), kb.getElevatorControl().getElevator(1).node);

		// blockages: remapped ids, name lookup
		Blockage fire = kb.getBlockages().get(0);
		assertEquals("fire", fire.name);
		assertArrayEquals(new int[] { 1, 2 }, fire.getTriIds());
		assertEquals(List.of(kb.getBlockages().get(1)), kb.getBlockages("smoke"));

		// cameras
		Camera c0 = kb.getCameras().get(0), c1 = kb.getCameras().get(1);
		// 3D gives a perspective camera and 2D an orthographic one. The trailing flag 0 turns
		// security off, and cam2's extra tuples fill its zoom spec. Each camera gets its own
		// camera agent.
		assertEquals(Camera.Type.PERSPECTIVE, c0.get(Camera.PROP_TYPE));
		assertEquals(Boolean.FALSE, c0.get(Camera.PROP_SECURITY));
		assertEquals(Camera.Type.ORTHO, c1.get(Camera.PROP_TYPE));
		assertEquals(new Point3d(1, 1, 5), c1.get(Camera.PROP_LOC));
		assertEquals(8, ((Camera.PTZSpec) c1.get(Camera.PROP_ZOOM_INFO)).speed, 0);
		assertEquals(2, kb.getCameraAgents().size());

		// events: ops sharing a time are all kept; "-1" is no id and names no blockage
		assertEquals(List.of(10.0, 20.0, 30.0, 40.0), List.copyOf(kb.getEvents().keySet()));
		assertTrue(kb.getEvents().get(10.0) instanceof EngineOp.Sequence);
		assertTrue(kb.getEvents().get(20.0) instanceof EngineOp.RemoveBlockage);
		// The door is closed forever by hand so that running the 30 s open_door op with a null
		// engine visibly reopens it.
		door.setClosedUntil(ITimeEstimate.FOREVER);
		kb.getEvents().get(30.0).run(null);
		assertFalse(door.isClosed());
		EngineOp.SetSpeedModifier sm = (EngineOp.SetSpeedModifier) kb.getEvents().get(40.0);
		sm.run(null);
		// Factor 0.5 on triangles 0 and 1 halves speed: 1.2 · 0.5 = 0.6.
		assertEquals(0.6, kb.getMesh().getTris()[1].getSpeedModifier().getAbsoluteSpeed(1.2, false), 1e-9);

		// The [json] section yields one density region, R1, of type comfort_dist, whose box
		// reaches x = 4.
		assertEquals("R1", kb.getDensityRegions().iterator().next().v1.name);
		assertEquals(KB.DensityRegionType.COMFORT_DIST, kb.getDensityRegions().iterator().next().v2);
		assertEquals(4, kb.getDensityRegions().iterator().next().v1.area.getMaxX(), 0);
	}

	/**
	 * Passes only when parsing throws an IOException whose message contains msg. A successful
	 * parse fails with "parsed:", and other exception types propagate and error the test.
	 */
	private static void assertFails(String text, String msg) throws Exception {
		try {
			parse(text);
			fail("parsed: " + msg);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(msg));
		}
	}

	@Test
	public void mistakesStopTheParse() throws Exception {
		// Each case makes one edit to the valid example; if the replaced text were missing,
		// replace would change nothing and the case would fail as "parsed".
		String ok = exampleText();
		// (20,1,0) lies outside the mesh, and "up" is not a door direction.
		assertFails(ok.replace("GOTO EXIT nearest", "GOTO POINT (20, 1, 0) 0.5"), "not located on navigation mesh");
		assertFails(ok.replace("3: 3 1.0 2 - 1.33", "3: 3 1.0 2 - 1.33 up"), "Unknown door direction: up");
		// The example has ten triangles, indices 0 to 9, so 10 is out of range for both the
		// speed-modifier event and the blockage; "slow" is not a modifier type.
		assertFails(ok + "[events]\n5 set_speed_mod constant 0.3 2 10\n", "Invalid tri index: 10");
		assertFails(ok + "[events]\n5 set_speed_mod slow 0.3 2\n", "Invalid speed modifier type");
		assertFails(ok + "[blockages]\nfire -1 2.5 10\n", "Invalid tri index");
		// Vertices 7 and 9 share no edge.
		assertFails(ok.replace("exit_door 3 7 8", "exit_door 3 7 9"), "7-9 is not an edge");
	}

	@Test
	public void parseTxtAndParsePthLoadTheSameModel() throws Exception {
		int[] seen = new int[2];
		// The callback sees four nodes but no mesh yet, so ParseTxt calls it before the mesh is
		// built, while getKB afterwards has all ten triangles.
		ParseTxt pt = new ParseTxt(new ByteArrayInputStream(exampleText().getBytes(StandardCharsets.UTF_8)), kb -> {
			seen[0] = kb.getNodes().size();
			seen[1] = kb.getMesh() == null ? 0 : 1;
		});
		pt.run();
		assertArrayEquals(new int[] { 4, 0 }, seen);
		assertEquals(10, pt.getKB().getMesh().getTris().length);

		File dir = tmp.getRoot();
		File f = new File(dir, "model.pth");
		// The .pth file is an object stream holding a format int followed by the example text as a
		// string.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeInt(1); // the stand-in's format version
			out.writeObject(exampleText());
		}
		int[] tweaked = new int[1];
		// load creates the run subdirectory named in the relative path and hands the KB to the
		// callback, which counts four agents here, before returning it.
		KB kb = ParsePth.load(f.getPath(), dir, "run/model.pth", k -> tweaked[0] = k.getAgents().size(), 0);
		assertEquals(4, tweaked[0]);
		assertEquals(10, kb.getMesh().getTris().length);
		assertTrue(new File(dir, "run").isDirectory());
		OccAgent a = kb.getAgents().get(1);
		assertEquals("occ1", a.getOcc().name);
		// Overwritten with three bytes, the file no longer loads, and load returns null instead of
		// throwing.
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		assertNull(ParsePth.load(f.getPath(), dir, "model.pth", null, 0));
	}
}
