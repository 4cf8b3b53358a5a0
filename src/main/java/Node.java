/*
 * Keeps a junction's exits as Branch objects and picks where to go next. getdirection matches the
 * arrival heading to the closest branch, marks it explored, then prefers another unexplored
 * branch, then a live one other than lastval, then any live one. killEntrance marks the matched
 * branch dead and flags the node dead once fewer than two stay live.
 */
import java.awt.Point;
import java.util.Vector;

import javax.vecmath.Vector2d;

class Node {
	Vector2d position;
	Vector branches;
	boolean dead;
	int lastval = 0;

	// Constructor
	public Node(Vector2d position) {
		this.position = position;
		this.branches = new Vector();
		this.dead = false;
	}

	// Method to add branches (exits)
	public void add(Vector2d direction, Point edge) {
		this.branches.add(new Branch(direction, edge));
	}

	public Vector2d getdirection(Vector2d entr) {
		double ang = 360;
		int pos = 0;
		Branch b;

		// The nearest branch by angle wins, the first on a tie; with no branches pos stays 0 and
		// the get below throws.
		for(int i = 0; i < this.branches.size(); i++) {
			b = (Branch)this.branches.get(i);
			double tmp = b.direction.angle(entr);
			if(tmp < ang) {
				ang = tmp;
				pos = i;
			}
		}

		// Obtain the direction for this entrance
		b = (Branch)this.branches.get(pos);
		b.explore();

		// Get an unexplored exit we can head to
		for(int i = 0; i < this.branches.size(); i++) {
			b = (Branch)this.branches.get(i);
			if(!b.explored & i != pos) {
				b.explore();
				this.lastval = i;
				return b.direction;
			}
		}

		// If all are explored reuse next unblocked
		for(int i = 0; i < this.branches.size(); i++) {
			Branch bt = (Branch)this.branches.get(i);
			// Skipping lastval alternates between exits: live exits 1 and 2, with pos 0 and
			// lastval 1, gives 2.
			if(!bt.dead & i != pos & i != this.lastval) {
				this.lastval = i;
				return bt.direction;
			}
		}

		// If all are explored reuse in sequence
		for(int i = 0; i < this.branches.size(); i++) {
			Branch bt = (Branch)this.branches.get(i);
			if(!bt.dead & i != pos) {
				this.lastval = i;
				return bt.direction;
			}
		}

		// Else return only unblocked
		for(int i = 0; i < this.branches.size(); i++) {
			Branch bt = (Branch)this.branches.get(i);
			if(!bt.dead) {
				this.lastval = i;
				return bt.direction;
			}
		}

		this.lastval = 0;
		b = (Branch)this.branches.get(0);
		return b.direction;
	}

	public void killEntrance(Vector2d entr) {
		double ang = 360;
		int pos = 0;
		Branch b;

		for(int i = 0; i < this.branches.size(); i++) {
			b = (Branch)this.branches.get(i);
			double tmp = b.direction.angle(entr);
			if(tmp < ang) {
				ang = tmp;
				pos = i;
			}
		}

		b = (Branch)this.branches.get(pos);
		b.kill();
		int live = 0;

		for(int i = 0; i < this.branches.size(); i++) {
			b = (Branch)this.branches.get(i);
			if(!b.dead) {
				live++;
			}
		}

		if(live < 2) {
			this.dead = true;
		}

		// When every branch is dead, the matched one is revived so getdirection still has a live
		// exit.
		if(live < 1) {
			b = (Branch)this.branches.get(pos);
			b.dead = false;
		}
	}
}
