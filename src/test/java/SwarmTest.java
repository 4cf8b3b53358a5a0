import static org.junit.Assert.*;

import java.awt.Point;
import java.util.Vector;

import javax.vecmath.Vector2d;

import org.junit.After;
import org.junit.Test;

/**
 * Agents steered by update() alone, with no threads, and the node and queue rules they use.
 */
public class SwarmTest {

	@After
	public void clear() {
		Agent.nodes.clear();
	}

	/** Walls given as x1, y1, x2, y2 groups. */
	Vector world(int... c) {
		Vector w = new Vector();
		for (int i = 0; i < c.length; i += 4)
			w.add(new Line(c[i], c[i + 1], c[i + 2], c[i + 3]));
		return w;
	}

	@Test
	public void agentCrossesACorridorToItsFinish() {
		Point fin = new Point(290, 115);
		Agent ag = new Agent(new Point(10, 107), fin, world(0, 100, 300, 100, 0, 130, 300, 130));
		int i = 0;
		while (fin.distance(ag.position.x, ag.position.y) >= 15 & i < 2000) {
			ag.update();
			i++;
		}
		assertTrue(fin.distance(ag.position.x, ag.position.y) < 15);
		assertTrue(ag.position.y > 100 & ag.position.y < 130);
		assertTrue(Agent.nodes.isEmpty());
	}

	@Test
	public void agentHeadsStraightForANearNode() {
		// A wall 100 px ahead is out of the sensors' reach and must not turn it.
		Agent ag = new Agent(new Point(100, 130), new Point(300, 130), world(200, 0, 200, 300));
		Agent.nodes.add(new Node(new Vector2d(120, 130)));
		for (int i = 0; i < 10; i++)
			ag.update();
		assertEquals(107, ag.position.x, 1e-6);
		assertEquals(130, ag.position.y, 1e-6);
	}

	@Test(timeout = 5000)
	public void restartedAgentKeepsRunning() throws Exception {
		Agent ag = new Agent(new Point(10, 10), new Point(900, 10), new Vector());
		ag.start();
		Thread.sleep(20);
		ag.start();
		Thread.sleep(100);
		double x = ag.position.x;
		Thread.sleep(100);
		ag.stop();
		assertTrue(ag.position.x > x + 1);
	}

	@Test(timeout = 5000)
	public void createnodeRecordsOnlyJunctions() {
		// Two corridors 30 px wide crossing at (115, 115)
		Vector cross = world(0, 100, 100, 100, 100, 100, 100, 0, 130, 0, 130, 100, 130, 100, 230, 100,
				230, 130, 130, 130, 130, 130, 130, 230, 100, 230, 100, 130, 100, 130, 0, 130);
		Agent ag = new Agent(new Point(60, 115), new Point(200, 115), cross);
		ag.createnode();
		assertTrue(Agent.nodes.isEmpty());
		ag.position = new Vector2d(115, 115);
		ag.createnode();
		assertEquals(1, Agent.nodes.size());
		// Each corridor is one exit, the one across ray 0 (downward) too
		assertEquals(4, ((Node) Agent.nodes.get(0)).branches.size());
		// Walls all round within reach: no exit, and the scan ends
		ag = new Agent(new Point(20, 20), new Point(30, 30), world(0, 0, 40, 0, 40, 0, 40, 40, 40, 40, 0, 40, 0, 40, 0, 0));
		ag.createnode();
		// No wall in reach: no exit to bound either
		new Agent(new Point(20, 20), new Point(30, 30), new Vector()).createnode();
		assertEquals(1, Agent.nodes.size());
	}

	Node node() {
		Node n = new Node(new Vector2d(0, 0));
		n.add(new Vector2d(1, 0), new Point(15, 0));
		n.add(new Vector2d(0, 1), new Point(0, 15));
		n.add(new Vector2d(-1, 0), new Point(-15, 0));
		return n;
	}

	@Test
	public void getdirectionPrefersUnexploredAndAvoidsTheEntrance() {
		Node n = node();
		Vector2d in = new Vector2d(-0.9, 0.1);
		assertEquals(new Vector2d(1, 0), n.getdirection(in));
		assertEquals(new Vector2d(0, 1), n.getdirection(in));
		assertEquals(new Vector2d(1, 0), n.getdirection(in));
		n.killEntrance(new Vector2d(1, 0));
		assertEquals(new Vector2d(0, 1), n.getdirection(in));
		assertEquals(new Vector2d(0, 1), n.getdirection(in));
	}

	@Test
	public void killEntranceKillsTheNodeBelowTwoOpenBranches() {
		Node n = node();
		n.killEntrance(new Vector2d(0.9, 0.1));
		assertTrue(((Branch) n.branches.get(0)).dead);
		assertFalse(n.dead);
		n.killEntrance(new Vector2d(0, 1));
		assertTrue(n.dead);
		n.killEntrance(new Vector2d(-1, 0));
		assertFalse(((Branch) n.branches.get(2)).dead);
	}

	@Test
	public void pointQueueIsFirstInFirstOut() {
		PointQueue q = new PointQueue();
		q.enqueue(new Point(1, 2));
		q.enqueue(new Point(3, 4));
		assertEquals(new Point(1, 2), q.dequeue());
		assertEquals(new Point(3, 4), q.dequeue());
		assertEquals(0, q.size());
	}
}
