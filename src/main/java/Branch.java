/*
 * Holds one exit of a node: a heading, an end point used for drawing, and explored and dead flags.
 */
import java.awt.Point;

import javax.vecmath.Vector2d;

class Branch {
	Vector2d direction;
	Point edge;
	boolean explored, dead;

	// Constructor
	public Branch(Vector2d direction, Point edge) {
		this.direction = direction;
		this.edge = edge;
		this.explored = false;
		this.dead = false;
	}

	public void explore() {
		this.explored = true;
	}

	public void kill() {
		this.dead = true;
	}
}
