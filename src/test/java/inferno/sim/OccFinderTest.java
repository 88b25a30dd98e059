/*
 * Checks OccFinder's neighbour search, which works within a radius and a height band, on the
 * example model. It also checks Inter.getOccCollision, the time at which two moving vertical
 * cylinders first touch. The finder is given the agents with update before it is queried, and
 * again after an occupant moves.
 */
package inferno.sim;

import static org.junit.Assert.*;

import inferno.geom.Inter;
import inferno.parse2.SimpleParserTest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;

/**
 * Occupant search on the example model, whose occupants stand at (1,1), (1,3), (2.5,1), (2.5,3).
 */
public class OccFinderTest {

	private static Set<String> names(List<OccAgent> occs) {
		Set<String> ret = new HashSet<>();
		for (OccAgent a : occs) ret.add(a.getOcc().name);
		return ret;
	}

	@Test
	public void occsNearAndFindOccs() throws Exception {
		KB kb = SimpleParserTest.example();
		OccFinder f = kb.getOccFinder();
		f.update(kb.getAgents());
		Point3d c = new Point3d(1, 1, 0);
		// From (1,1) with radius 2.1, occ0 is 0 away, occ1 is 2, occ2 is 1.5 and occ3 is sqrt(1.5²
		// + 2²) = 2.5, so occ3 is left out; the 0 to 1.8 height band holds everyone, and 5 to 6
		// holds nobody.
		assertEquals(Set.of("occ0", "occ1", "occ2"), names(f.occsNear(c, 2.1, 0, 1.8, a -> true, new Plane3d[0])));
		assertEquals(Set.of("occ1", "occ2"), names(f.occsNear(c, 2.1, 0, 1.8, a -> a.getId() != 0, new Plane3d[0])));
		assertTrue(f.occsNear(c, 2.1, 5, 6, a -> true, new Plane3d[0]).isEmpty());
		// The plane's normal (-1,0,0) through x = 2 keeps only points with x below 2, which drops
		// occ2 at x = 2.5.
		Plane3d xBelow2 = new Plane3d(new Vector3d(-1, 0, 0), new Point3d(2, 0, 0));
		assertEquals(Set.of("occ0", "occ1"), names(f.occsNear(c, 2.1, 0, 1.8, a -> true, new Plane3d[] { xBelow2 })));
		assertEquals(4, f.occsNear(c, Double.POSITIVE_INFINITY, 0, 1.8, a -> true, new Plane3d[0]).size());
		// Removal drops occ0; the later update over all agents brings it back, along with occ3
		// moved to (1.5,1.5), about 0.71 away.
		f.remove(kb.getAgents().get(0));
		assertEquals(Set.of("occ1", "occ2"), names(f.occsNear(c, 2.1, 0, 1.8, a -> true, new Plane3d[0])));
		kb.getAgents().get(3).getOcc().loc.set(1.5, 1.5, 0);
		f.update(kb.getAgents());
		assertEquals(4, f.occsNear(c, 2.1, 0, 1.8, a -> true, new Plane3d[0]).size());

		List<OccAgent> found = new ArrayList<>();
		// The box spanning x 2 to 3 and y 0 to 2 contains only occ2 at (2.5,1).
		kb.findOccs(new AABox(new Point3d(2, 0, 0), new Point3d(3, 2, 2)), (a, cont) -> found.add(a));
		assertEquals(Set.of("occ2"), names(found));
	}

	@Test
	public void cylindersCollideAtFirstTouch() {
		Point3d o = new Point3d(0, 0, 0), p = new Point3d(3, 0, 0);
		Vector3d right = new Vector3d(1, 0, 0), left = new Vector3d(-1, 0, 0), still = new Vector3d();
		// Centres are 3 apart, radii are 0.25 each and the closing speed is 2 m/s, so the touch
		// comes at (3 - 0.5) / 2 = 1.25.
		assertEquals(1.25, Inter.getOccCollision(o, 0.25, 1.8, right, p, 0.25, 1.8, left, 1e-6), 1e-12);
		// Radii 2 + 1 already span the 3 m gap, so the touch is at time 0.
		assertEquals(0, Inter.getOccCollision(o, 2, 1.8, right, p, 1, 1.8, right, 1e-6), 0);
		// None of these ever touch: moving apart, moving with equal velocity, a 2 m height offset
		// beyond the 1.8 m heights, or a diagonal path passing about 2.12 m from the still
		// cylinder.
		assertTrue(Double.isInfinite(Inter.getOccCollision(o, 0.25, 1.8, left, p, 0.25, 1.8, right, 1e-6)));
		assertTrue(Double.isInfinite(Inter.getOccCollision(o, 0.25, 1.8, right, p, 0.25, 1.8, right, 1e-6)));
		assertTrue(Double.isInfinite(Inter.getOccCollision(o, 0.25, 1.8, right, new Point3d(3, 0, 2), 0.25, 1.8, left, 1e-6)));
		assertTrue(Double.isInfinite(Inter.getOccCollision(o, 0.25, 1.8, new Vector3d(1, 1, 0), p, 0.25, 1.8, still, 1e-6)));
	}
}
