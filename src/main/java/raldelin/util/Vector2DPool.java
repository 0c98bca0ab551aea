/*
 * Recycles Vector2D objects through a static ring FIFO of 192 slots, with every method
 * synchronized on the class. get returns a pooled vector, or a new one when the pool hands back
 * null.
 */
package raldelin.util;

import java.util.ArrayList;
import java.util.Iterator;

import raldelin.geom.Vector2D;

public class Vector2DPool {
	private static RingFIFO pool = new RingFIFO(192);

	synchronized public static Vector2D get() {
		Vector2D v = (Vector2D) pool.get();
		if (v == null)
			return new Vector2D();
		else
			return v;
	}

	public synchronized static int size() {
		return pool.size();
	}

	synchronized public static void put(Vector2D v) {
		pool.put(v);
	}

	/**
	 * Stops adding once the pool is full, but the list is cleared anyway, so the surplus vectors
	 * are not pooled.
	 */
	synchronized public static void put(ArrayList<Vector2D> tmplist) {
		for (Iterator it = tmplist.iterator(); it.hasNext();) {
			if (pool.isFull())
				break;
			Vector2D v = (Vector2D) it.next();
			pool.put(v);
		}
		tmplist.clear();
	}
}
