/*
 * dequeue takes from index zero, so it throws when empty and shifts the remaining items down.
 */
import java.awt.Point;
import java.util.Vector;

// Simple FIFO queue of points
public class PointQueue extends Vector
{
	public void enqueue(Point element)
	{
		addElement(element);
	}

	public Point dequeue()
	{
		Point obj = (Point)elementAt(0);
		removeElementAt(0);
		return obj;
	}
}
