/*
 * Spatial index of integer ids over nested eight-way split boxes, with subclasses giving each id's
 * box through getIDBounds. put sends an id down to the deepest child box that covers it. A leaf
 * that fills up splits into eight children, and its ids are placed again. The getContainsNodes
 * variants collect every non-empty node along the branches whose child boxes pass a test, for a
 * rectangle, a rectangle with a vector, or a light. Two scratch rectangles are shared by every
 * node and reused on every call.
 */
package raldelin.util;

import raldelin.data.LightData;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public abstract class OctTree implements Cloneable {
	Node rootnode;
	/**
	 * Defaults: a leaf splits at 20 ids, splitting is allowed down to depth 3, and id arrays grow
	 * by at least 10 slots.
	 */
	int dividenum = 20;
	int maxdepth = 3;
	int initidlength = 10;

	public OctTree() {
		rootnode = new Node();
	}

	public OctTree(final int div, final int d, final int idlen) {
		rootnode = new Node();
		dividenum = div;
		maxdepth = d;
		initidlength = idlen;
	}

	public Node getRootNode() {
		return rootnode;
	}

	/**
	 * Only the root is reset; old subnodes stay allocated and divide resets them when it reuses
	 * them.
	 */
	public void clear() {
		rootnode.divided = false;
		rootnode.num = 0;
	}

	/**
	 * The bounds live in a shared scratch rectangle, so getIDBounds must fill the rectangle it is
	 * passed.
	 */
	public void put(final int i) {
		rootnode.put(i, getIDBounds(i, this.tmpBounds1));
	}

	public void put(final int i, final Rect3D r) {
		this.rootnode.put(i, this.tmpBounds1.set(r));
	}

	public int getContainsNodes(final Rect3D r, final Node buf[]) {
		return rootnode.getContainsNodes(r, buf, 0);
	}

	public int getContainsNodes(final Rect3D q, final Vector3D w, final Node buf[]) {
		return rootnode.getContainsNodes(q, w, buf, 0);
	}

	public int getContainsNodes(final LightData ld, final Node buf[]) {
		return rootnode.getContainsNodes(ld, buf, 0);
	}

	/**
	 * Must write the id's box into result and return it; divide calls it again for every id it
	 * moves, so any id put with explicit bounds must also resolve here.
	 */
	public abstract Rect3D getIDBounds(final int id, Rect3D result);

	public class Node {
		public int num;
		public int id[];
		int depth;
		Rect3D bounds;
		boolean divided;
		Node subnodes[];

		public Node() {
			num = 0;
		}

		public Node(final Node n) {
			num = n.num;
			id = n.id != null ? n.id.clone() : null;
			depth = n.depth;
			bounds = new Rect3D(n.bounds);
			divided = n.divided;
			if (divided) {
				subnodes = new Node[8];
				for (int k = 0; k < 8; k++) {
					subnodes[k] = new Node(n.subnodes[k]);
				}
			}
		}

		public void setBounds(final Rect3D r) {
			bounds = r;
		}

		public void setBounds(final float x, final float y, final float z, final float r, final float s, final float t) {
			if (bounds == null)
				bounds = new Rect3D();
			bounds.set(x, y, z, r, s, t);
		}

		public Rect3D getBounds() {
			return bounds;
		}

		public int getNodeCount() {
			int c = num > 0 ? 1 : 0;
			if (!divided)
				return c;
			for (int k = 0; k < 8; k++) {
				c += subnodes[k].getNodeCount();
			}
			return c;
		}

		/**
		 * Starts at exactly c slots, then grows to max(c, length + initidlength): with length 10,
		 * c = 11 and initidlength 10, the new length is 20.
		 */
		public void ensureCapacity(int c) {
			if (id == null)
				id = new int[c];

			if (c > id.length) {
				// 拡張が必要
				int old[] = id;
				id = new int[Math.max(c, id.length + initidlength)];
				System.arraycopy(old, 0, id, 0, old.length);
			}
		}

		/**
		 * In a divided node an id stays here when no child covers its whole box, so ids that cross
		 * a split plane stay in the parent.
		 */
		public void put(final int i, final Rect3D r) {
			if (divided) {
				for (int k = 0; k < 8; k++) {
					if (subnodes[k].bounds.covers(r)) {
						subnodes[k].put(i, r);
						return;
					}
				}
				ensureCapacity(num + 1);
				id[num++] = i;
				return;
			} else {
				ensureCapacity(num + 1);
				id[num++] = i;
				// Root depth is 0, so with maxdepth 3 nodes at depths 0 to 3 may split and leaves
				// can reach depth 4.
				if (num >= dividenum && depth <= maxdepth) {
					divide();
				}
			}
		}

		/**
		 * Bits 0, 1 and 2 of k choose the low or high half on each axis: with x = 0 and r = 8,
		 * children sit at x -2 and +2 with extent 4.
		 */
		public void divide() {
			float hr = bounds.r * 0.5f;
			float hs = bounds.s * 0.5f;
			float ht = bounds.t * 0.5f;
			float x = bounds.x - bounds.r * 0.25f;
			float y = bounds.y - bounds.s * 0.25f;
			float z = bounds.z - bounds.t * 0.25f;

			if (subnodes == null) {
				subnodes = new Node[8];
				for (int k = 0; k < 8; k++) {
					Node n = new Node();
					n.depth = depth + 1;
					n.bounds = new Rect3D(x + hr * (k & 1), y + hs * ((k >> 1) & 1), z + ht * ((k >> 2) & 1), hr, hs, ht);
					subnodes[k] = n;
				}
			} else {
				for (int k = 0; k < 8; k++) {
					subnodes[k].num = 0;
					subnodes[k].divided = false;
					subnodes[k].bounds.set(x + hr * (k & 1), y + hs * ((k >> 1) & 1), z + ht * ((k >> 2) & 1), hr, hs, ht);
				}
			}
			divided = true;
			int oldNum = num;
			num = 0;
			// ids that no child covers are written back into this array from index 0; at most j
			// have been written when id[j] is read, so only entries already read get overwritten.
			for (int j = 0; j < oldNum; j++) {
				put(id[j], getIDBounds(id[j], tmpBounds2));
			}
		}

		/**
		 * buf must have room from offs for every non-empty node reached; the return value counts
		 * the slots written, and a child is searched only when its box contains r.
		 */
		public int getContainsNodes(final Rect3D r, final Node buf[], int offs) {
			int c = 0;
			if (num > 0)
				buf[offs + c++] = this;
			if (divided) {
				for (int k = 0; k < 8; k++) {
					if (subnodes[k].bounds.contains(r)) {
						c += subnodes[k].getContainsNodes(r, buf, offs + c);
					}
				}
			}
			return c;
		}

		public int getContainsNodes(final Rect3D q, final Vector3D w, final Node buf[], int offs) {
			int c = 0;
			if (num > 0)
				buf[offs + c++] = this;
			if (divided) {
				for (int k = 0; k < 8; k++) {
					if (subnodes[k].bounds.check0(q, w) >= 0)
						c += subnodes[k].getContainsNodes(q, w, buf, offs + c);
				}
			}
			return c;
		}

		public int getContainsNodes(final LightData ld, final Node buf[], int offs) {
			int c = 0;
			if (num > 0)
				buf[offs + c++] = this;
			if (divided) {
				for (int k = 0; k < 8; k++) {
					if (ld.contains(subnodes[k].bounds)) {
						c += subnodes[k].getContainsNodes(ld, buf, offs + c);
					}
				}
			}
			return c;
		}
	}

	public Object clone() throws CloneNotSupportedException {
		OctTree t = (OctTree) super.clone();
		t.rootnode = t.new Node(rootnode);
		return t;
	}

	public int getNodeCount() {
		return rootnode.getNodeCount();
	}
	/**
	 * Two separate scratch rectangles: divide reads bounds into the second while the first may
	 * still hold the rectangle passed to the outer put.
	 */
	private Rect3D tmpBounds1 = new Rect3D();
	private Rect3D tmpBounds2 = new Rect3D();
}
