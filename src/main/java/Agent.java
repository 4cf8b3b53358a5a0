import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * Agent that steers through walls with four line sensors and records junctions in nodes, which is
 * static and so shared by every agent.
 */
class Agent implements Runnable {

	// Agent's Properties
	public static Vector nodes = new Vector();
	private Thread thread;
	public Vector2d position, direction;
	public double orientation;
	Point start, finish;
	Vector2d comefrom;
	/**
	 * Sensor endpoints, each senlength from position: two at 10 degrees either side of direction,
	 * and two perpendicular to it.
	 */
	Vector2d senfrontr,
				senfrontl,
				senright,
				senleft;
	/**
	 * Each update moves speed times the unit heading, so 0.7 pixels per step.
	 */
	double speed = 0.7;
	/**
	 * senlength also sets node ranges: a node is reached within senlength/4 (integer division, 7),
	 * approached within 30, and a new one needs none within 30.
	 */
	int senlength = 30;
	Vector world = new Vector();
	boolean rightwall, leftwall, readingChanged;
	/**
	 * Counts down update calls during which node handling is skipped; set to 60 on reaching a node
	 * so the agent can leave it first.
	 */
	int visited;

	// Constructor
	public Agent(Point startpix, Point finishpix, Vector worldgen) {
		// Walls are copied as Line2D so sensor rays can use intersectsLine and ptLineDist.
		for(int i = 0; i < worldgen.size(); i++) {
			Line li = (Line)worldgen.get(i);
			Line2D.Double li2d = new Line2D.Double(li.getx1(), li.gety1(), li.getx2(), li.gety2());
			this.world.add(li2d);
		}
		this.visited = 0;
		this.comefrom = new Vector2d(0.0,0.0);
		this.start = startpix;
		this.finish = finishpix;
		this.position = new Vector2d((int)startpix.getX(), (int)startpix.getY());
		this.senfrontr = (Vector2d) this.position.clone();
		this.senfrontl = (Vector2d) this.position.clone();
		this.senright = (Vector2d) this.position.clone();
		this.senleft = (Vector2d) this.position.clone();

		// Calculate initial orientation
		this.direction = new Vector2d(this.finish.x - this.position.x, this.finish.y - this.position.y);
		// finish must differ from start, because a zero vector normalizes to NaN components.
		this.direction.normalize();

		calcSensors();
	}

	/**
	 * One step: node handling, wall sensing, steering forces, then the move.
	 */
	public void update() {

		// Check if it is finished
		if(this.finish.distance(this.position.x, this.position.y) < 15) {
			// Clearing thread ends the run loop after this step, but this step still finishes and
			// moves.
			this.thread = null;
		}

		// When it has just passed a node and is moving, node handling is on hold for a while
		if(this.visited != 0) {
			this.visited--;
		}

		// Check if there are nodes close to tackle with
		if(nodes.size() > 0 & this.visited == 0) {
			double dist = 1000;
			int pos = 0;
			for(int i = 0; i < nodes.size(); i++) {
				Point p = new Point((int)this.position.x, (int)this.position.y);
				Node nd = (Node)nodes.get(i);
				double tmp = p.distance(nd.position.x, nd.position.y);
				if(tmp < dist) {
					dist = tmp;
					pos = i;
				}
			}
			if(dist < this.senlength/4) {
				// Agent has reached a node
				Node nd = (Node)nodes.get(pos);
				// Choose where to go next
				Vector2d backw = (Vector2d)this.direction.clone();
				backw.x = - backw.x;
				backw.y = - backw.y;
				// First node
				if(this.comefrom.x == 0 & this.comefrom.y == 0) {
					nd.killEntrance(backw);
				}
				else {
					// Reference comparison: comefrom is assigned nd.position itself, so it matches
					// only that same node.
					if(this.comefrom != nd.position) {
						for(int i = 0; i < nodes.size(); i++) {
							Node ndt = (Node)nodes.get(i);
							// The entrance is closed only when the node just left is dead, so dead
							// ends spread back through the graph.
							if(this.comefrom == ndt.position & ndt.dead) {
								nd.killEntrance(backw);
								break;
							}
						}
					}
					else {
						// Arriving back at the node just left closes the entrance used.
						nd.killEntrance(backw);
					}
				}
				Vector2d headto = nd.getdirection(backw);
				this.direction = (Vector2d)headto.clone();
				this.comefrom = nd.position;
				// Snaps to the node centre so the new heading starts from it.
				this.position = (Vector2d) nd.position.clone();
				this.visited = 60;
			}
			else if(dist < this.senlength){
				// Agent approaching a node
				Node nd = (Node)nodes.get(pos);
				// Normalized here, as calcSensors below takes the heading's length as the sensors'.
				this.direction = new Vector2d(nd.position.x - this.position.x, nd.position.y - this.position.y);
				this.direction.normalize();
			}
		}

		// Calc sensors
		calcSensors();

		// 1000 means "no reading"; every sensor test below compares against it.
		double distfr = 1000, distfl = 1000, distr = 1000, distl = 1000, tmpdist = 0;

		// Check it against world
		for(int i = 0; i < this.world.size(); i++) {
			Line2D li = (Line2D.Double)this.world.get(i);
			// Front Right
			if(li.intersectsLine(this.position.x, this.position.y, this.senfrontr.x, this.senfrontr.y)) {
				// ptLineDist measures to the infinite line through the wall, not to the segment.
				tmpdist = li.ptLineDist(this.position.x, this.position.y);
				if(tmpdist < distfr) {
					distfr = tmpdist;
				}
			}
			// Front Left
			if(li.intersectsLine(this.position.x, this.position.y, this.senfrontl.x, this.senfrontl.y)) {
				tmpdist = li.ptLineDist(this.position.x, this.position.y);
				if(tmpdist < distfl) {
					distfl = tmpdist;
				}
			}
			// Right
			if(li.intersectsLine(this.position.x, this.position.y, this.senright.x, this.senright.y)) {
				tmpdist = li.ptLineDist(this.position.x, this.position.y);
				if(tmpdist < distr) {
					distr = tmpdist;
				}
			}
			// Left
			if(li.intersectsLine(this.position.x, this.position.y, this.senleft.x, this.senleft.y)) {
				tmpdist = li.ptLineDist(this.position.x, this.position.y);
				if(tmpdist < distl) {
					distl = tmpdist;
				}
			}
		}

		// Built-in function for detecting surround walls
		boolean tmpr=true, tmpl=true;
		if (distr==1000) tmpr=false; else tmpr=true;
		if (distl==1000) tmpl=false; else tmpl=true;

		// If current reading differs from last one ask for a node creation
		if((tmpr != this.rightwall) | (tmpl != this.leftwall)) {
			double dist = 1000;
			for(int i = 0; i < nodes.size(); i++) {
				Point p = new Point((int)this.position.x, (int)this.position.y);
				Node nd = (Node)nodes.get(i);
				double tmp = p.distance(nd.position.x, nd.position.y);
				if(tmp < dist) {
					dist = tmp;
				}
			}
			if(dist > this.senlength) {
				this.createnode();
			}
		}
		this.rightwall = tmpr;
		this.leftwall = tmpl;

		// Heading is scaled by senlength*50 = 1500, so the avoidance forces below bend it rather
		// than replace it.
		this.direction.x = this.direction.x * (this.senlength * 50);
		this.direction.y = this.direction.y * (this.senlength * 50);

		if((distfr != 1000) | (distfl != 1000)) {
			// One or both from front sensors gave reading. In case of front-left reading turn right...
			double angle;
			// Both front sensors hit: turn 90 degrees, with the nearer wall setting the force,
			// (senlength - distance)*100. A wall at 10 gives 2000.
			if((distfr != 1000) & (distfl != 1000)) {
				if(distfl < distfr) {
					tmpdist = distfl;
					angle = 90;
				}
				else {
					tmpdist = distfr;
					angle = -90;
				}

				// Calculate orientation to avoid collision
				Vector2d tem = rotate(this.direction, Math.toRadians(angle));
				tem.normalize();
				Vector2d rforce = (Vector2d)tem.clone();
				rforce.x = rforce.x * (this.senlength - tmpdist) *100;
				rforce.y = rforce.y * (this.senlength - tmpdist) *100;
				this.direction.add(rforce);
			}
			else if(distfr != 1000) {
				// Single front hit: push back along a vector 20 degrees off the heading, weighted
				// (senlength - distance)*20.
				Vector2d tem = rotate(this.direction, Math.toRadians(20));
				tem.normalize();
				Vector2d rforce = (Vector2d)tem.clone();
				rforce.x = -(rforce.x * (this.senlength - distfr) *20);
				rforce.y = -(rforce.y * (this.senlength - distfr) *20);
				this.direction.add(rforce);
			}
			else if(distfl != 1000) {
				Vector2d tem = rotate(this.direction, Math.toRadians(-20));
				tem.normalize();
				Vector2d lforce = (Vector2d)tem.clone();
				lforce.x = -(lforce.x * (this.senlength - distfl) *20);
				lforce.y = -(lforce.y * (this.senlength - distfl) *20);
				this.direction.add(lforce);
			}
		}

		if((distr != 1000) | (distl != 1000)) {
			// Side walls push across the heading by one unit per pixel inside senlength; with
			// walls on both sides the forces oppose and centre the agent.
			Vector2d tem = rotate(this.direction, Math.toRadians(90));
			tem.normalize();
			if((distr != 1000) & (distl != 1000)) {
				Vector2d rforce = (Vector2d)tem.clone();
				rforce.x = -(rforce.x * (this.senlength - distr));
				rforce.y = -(rforce.y * (this.senlength - distr));
				Vector2d lforce = (Vector2d)tem.clone();
				lforce.x = lforce.x * (this.senlength - distl);
				lforce.y = lforce.y * (this.senlength - distl);
				tem.add(rforce, lforce);
				this.direction.add(tem);
			}
			else if(distr != 1000) {
				Vector2d rforce = (Vector2d)tem.clone();
				rforce.x = -(rforce.x * (this.senlength - distr));
				rforce.y = -(rforce.y * (this.senlength - distr));
				this.direction.add(rforce);
			}
			else if(distl != 1000) {
				Vector2d lforce = (Vector2d)tem.clone();
				lforce.x = lforce.x * (this.senlength - distl);
				lforce.y = lforce.y * (this.senlength - distl);
				this.direction.add(lforce);
			}
		}

		this.direction.normalize();

		// for rotating agent image
		if(this.direction.x < 0) {
			this.orientation = - this.direction.angle(new Vector2d(0, -1));
		}
		else {
			this.orientation = this.direction.angle(new Vector2d(0, -1));
		}

		Vector2d temppos = new Vector2d();
		// If agent in corner make a little turn before moving forward
		if((distfr < this.senlength/2) & (distfl < this.senlength/2)) {
			temppos.x = this.position.x + (this.direction.x * (this.speed/3));
			temppos.y = this.position.y + (this.direction.y * (this.speed/3));
		}
		else {
		// Move in the specified direction
		temppos.x = this.position.x + (this.direction.x * this.speed);
		temppos.y = this.position.y + (this.direction.y * this.speed);
		}
		this.position = temppos;
	}



	// For animation
	public void start() {
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public synchronized void stop() {
		thread = null;
	}

	public void reset() {

	}

	/**
	 * Records a junction here: skipped within 10 pixels of a wall endpoint; otherwise casts 36
	 * rays of senlength and stores the node only with more than two exits.
	 */
	public void createnode() {
		double podist = 1000;
		for(int i = 0; i < this.world.size(); i++) {
			Line2D.Double li = (Line2D.Double)this.world.get(i);
			Point po = new Point((int)this.position.x, (int)this.position.y);
			double tmp = po.distance(li.x1,li.y1);
			if(tmp < podist) {
				podist = tmp;
			}
			tmp = po.distance(li.x2,li.y2);
			if(tmp < podist) {
				podist = tmp;
			}
		}
		if(podist < 10) {
			return;
		}

		Vector2d down = new Vector2d(0.0, 1.0);
		// Calculate 360 degree far endpoints at 10 degree step
		Point[] ends = new Point[36];
		Vector2d[] dirs = new Vector2d[36];
		int mult = 0;

		// Make sensors rotate
		for(int index = 0; index < ends.length; index++) {
			// Rays run from 10 to 360 degrees.
			mult += 10;
			dirs[index] = this.rotate(down, Math.toRadians(mult));
			ends[index] = new Point(0,0);
			ends[index].x = (int)(this.position.x + (dirs[index].x * this.senlength));
			ends[index].y = (int)(this.position.y + (dirs[index].y * this.senlength));
		}

		// Compare this single point against world
		boolean inter;
		Vector2d po = (Vector2d)this.position.clone();
		Node thenode = new Node(po);

		// Initialization of statistical vars
		int dirsinbranch = 0, branches = 0;
		boolean isbranch = false;
		Vector2d start = new Vector2d(),
						 finish = new Vector2d();

		// Check sensor endpoints in turn
		int done = 0;
		boolean started = false;
		int j = 0;
		// Scanning begins at the first closed ray, which only sets started; the next 36 rays are
		// counted with wrap-around and end on that closed ray, so an opening across index 0 is
		// measured as one branch. With no closed ray, the scan ends after one turn.
		while(done < ends.length & (started | j < ends.length)) {

			if(j >= ends.length) {
				j = j - ends.length;
			}

			// See if sensor is intersecting with world
			inter = false;
			for(int i = 0; i < this.world.size(); i++) {
				Line2D li = (Line2D.Double)this.world.get(i);
				if(li.intersectsLine(this.position.x, this.position.y, ends[j].x, ends[j].y)) {
					inter = true;
					break;
				}
			}

			if(!inter) {
				// Sensor didn't detect opaque material
				if(started) {
					// started checks whether the first element of a branch has been evaluated
					done++;
					dirsinbranch++;
					if(isbranch) {
						// Continuous branch so far
						finish = dirs[j];
					}
					else {
						// Start next branch
						isbranch = true;
						start = dirs[j];
					}
				}
			}
			else {
				// Sensor detected opaque material
				if(started) {
					done++;
					if(isbranch) {
						// First breakpoint of branch
						isbranch = false;
						// If only one possible direction inside branch, do not count it as an available exit
						if(dirsinbranch > 1) {
							Point nd = new Point();
							start.add(finish);
							nd.x = (int)(this.position.x + (start.x * (this.senlength/2)));
							nd.y = (int)(this.position.y + (start.y * (this.senlength/2)));
							thenode.add(start, nd);
							branches++;
						}
						dirsinbranch = 0;
					}
				}
				else {
					started = true;
				}
			}
			j++;
		}
		
		// Two or fewer exits is a corridor or corner, not a junction.
		if(branches > 2) {
			nodes.add(thenode);
		}
	}

	/**
	 * Must follow any change of position or direction so sensors match the step.
	 */
	public void calcSensors() {
		// Calculate the sensors' directions acording to orientation
		Vector2d tem = rotate(this.direction, Math.toRadians(10));
		this.senfrontr.x = this.position.x + (tem.x * this.senlength);
		this.senfrontr.y = this.position.y + (tem.y * this.senlength);
		tem = rotate(this.direction, Math.toRadians(-10));
		this.senfrontl.x = this.position.x + (tem.x * this.senlength);
		this.senfrontl.y = this.position.y + (tem.y * this.senlength);
		tem = rotate(this.direction, Math.toRadians(90));
		this.senright.x = this.position.x + (tem.x * this.senlength);
		this.senright.y = this.position.y + (tem.y * this.senlength);
		// The left sensor mirrors the right one through position.
		this.senleft.x = this.position.x - (tem.x * this.senlength);
		this.senleft.y = this.position.y - (tem.y * this.senlength);
	}

	// Calculates a new vector after rotating this of a given angle
	public Vector2d rotate(Vector2d vec, double angle) {
		Matrix3d mat = new Matrix3d();
		Vector3d vec3 = new Vector3d(vec.x, vec.y, 0);
		mat.rotZ(angle);
		mat.transform(vec3);
		Vector2d ret = new Vector2d(vec3.x, vec3.y);
		return ret;
	}

	public void run() {
		Thread me = Thread.currentThread();
		// Runs until stop(), reaching the finish, or a new start() replaces thread.
		while (thread == me) {
			update();
			try {
				// 5 ms per step, so at most about 140 pixels per second at speed 0.7.
				Thread.sleep(5); // Change agent's speed
			}
			catch (InterruptedException e) {
				break;
			}
		}
		if(thread == me) thread = null; // A replaced thread leaves the new one running
	}

}
