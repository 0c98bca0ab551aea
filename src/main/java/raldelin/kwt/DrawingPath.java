/*
 * Stores a path as points tagged with ops and renders it through KWTGraphics as a fill or a
 * stroke. Every builder method and readExternal goes through append, which writes into
 * preallocated Point slots and, except for a close, reruns updateFunc. updateFunc compares each
 * corner's turn with the first one and, on any mismatch, has tess split the outline into triangles
 * kept in idx. fill uses idx when it is set, and otherwise fill and draw walk the ops.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;

/**
 * A path is a flat array of points, each tagged with an OP_ code. Every appended point except a
 * close recomputes whether the fill needs triangulation.
 */
public class DrawingPath extends DrawingObject implements Externalizable{
	public static final int serialVersionUID=1;
	// point operation
	public static final int OP_MOVETO=0;
	public static final int OP_LINETO=1;
	public static final int OP_QUADCTR=2;
	public static final int OP_QUADTO=3;
	public static final int OP_CLOSE=4;
	public static final int OP_DONE=5;
	int ptnum;
	Point[] pts=new Point[0];
	/**
	 * Flat triangle list of indices into pts, three per triangle, or null when the outline needs
	 * no splitting or splitting failed.
	 */
	int[] idx;
	boolean clockwise;
	transient int func;
	float x, y, w, h;

	public DrawingPath() {
		this(10);
	}

	public DrawingPath(int caps) {
		ensureCapacity(caps);
	}

	/**
	 * Grows pts to exactly c slots and puts a fresh Point in each new slot, so append can call set
	 * in place; it never shrinks.
	 */
	public void ensureCapacity(int c) {
		int len = pts.length;
		if (c > len) {
			Point[] old = pts;
			pts = new Point[c];
			System.arraycopy(old, 0, pts, 0, len);
			for (int l = len; l < c; l++) {
				pts[l] = new Point();
			}
		}
	}

	public DrawingPath moveTo(float x, float y) {
		append(OP_MOVETO, x, y);
		return this;
	}

	public DrawingPath lineTo(float x, float y) {
		append(OP_LINETO, x, y);
		return this;
	}

	public DrawingPath curveTo(float ctrx, float ctry, float x, float y) {
		append(OP_QUADCTR, ctrx, ctry);
		append(OP_QUADTO, x, y);
		return this;
	}

	public DrawingPath close() {
		append(OP_CLOSE, 0, 0);
		return this;
	}

	void append(int op, float x, float y) {
		ensureCapacity(ptnum + 1);
		pts[ptnum].set(op, x, y);
		ptnum++;
		if (op != OP_CLOSE) {
			updateFunc();
		}
	}

	// Triangulates the outline when any corner turns against the overall winding.
	void updateFunc() {
		if (ptnum < 3) {
			idx = null;
			return;
		}
		boolean complex = false;
		boolean cw = Vector2D.isClockwise(pts[ptnum - 1], pts[0], pts[1]);
		// Checks every interior corner, and below that the wraparound corner at the last point,
		// against the reference turn cw.
		for (int l = 1; l < ptnum - 1; l++) {
			complex |= (cw ^ Vector2D.isClockwise(pts[l - 1], pts[l],
					pts[l + 1]));
		}
		complex |= (cw ^ Vector2D.isClockwise(pts[ptnum - 2], pts[ptnum - 1],
				pts[0]));
		if (complex) {
			int[] i = new int[ptnum];
			for (int l = 0; l < ptnum; l++) {
				i[l] = l;
			}
			// If tess finds no usable diagonal it throws; the message is printed and idx stays
			// null, so fill falls back to walking the ops.
			try {
				idx = tess(cw, i);
			} catch (Exception e) {
				System.err.println("" + e);
				idx = null;
			}
		} else {
			idx = null;
		}
		clockwise = cw;
	}

	/**
	 * Finds the first corner l that turns against cw, picks a vertex j not adjacent to l that lies
	 * left of one of l's edges and whose diagonal crosses no edge, and splits the ring into two
	 * rings sharing l and j. Each ring is tessellated recursively and the two triangle lists are
	 * concatenated.
	 */
	int[] tess(boolean cw, int[] i) {
		int len = i.length;
		if (len < 3) {
			return new int[0];
		}
		for (int l = 0; l < len; l++) {
			int l0 = l == 0 ? len - 1 : l - 1;
			int l1 = (l + 1) % len;
			if (cw != Vector2D
					.isClockwise(pts[i[l0]], pts[i[l]], pts[i[l1]])) {
				Point p = pts[i[l]];
				Point pl = pts[i[l0]];
				Point pr = pts[i[l1]];
				int j;
				for (j = 0; j < len; j++) {
					if (Math.abs(j - l) <= 1 || (j == 0 && l == len - 1) || (j == len - 1 && l == 0)) {
						continue;
					}
					Point pj = pts[i[j]];
					if ((KMath.isLeftSide(pl.x, pl.y, p.x, p.y, pj.x, pj.y) || KMath.isLeftSide(p.x, p.y, pr.x, pr.y, pj.x, pj.y))
							&& tessable(p, pj)) {
						break;
					}
				}
				if (j == len) {
					throw new RuntimeException("dame " + i[l] + "-* / " + len + "  tri(" + l0 + "," + l + "," + l1 + ") i(" + i[l0] + "," + i[l] + "," + i[l1] + ")");
				}
				// Example: len 6, l=1, j=4 gives left = positions 0,1,4,5 (6-3+1 = 4 entries) and
				// right = positions 1 to 4 (3+1 = 4 entries).
				int min = Math.min(l, j), max = Math.max(l, j);
				int c2 = 0, c3 = 0;
				int[] left = new int[len - (max - min) + 1], right = new int[(max - min) + 1];
				for (int k = 0; k < len; k++) {
					if (k <= min || k >= max) {
						left[c2++] = i[k];
					}
					if (k >= min && k <= max) {
						right[c3++] = i[k];
					}
				}
				left = tess(cw, left);
				right = tess(cw, right);
				i = new int[left.length + right.length];
				for (int k = 0; k < left.length; k++) {
					i[k] = left[k];
				}
				for (int k = 0; k < right.length; k++) {
					i[k + left.length] = right[k];
				}
				return i;
			}
		}
		// With no reflex corner the ring is fanned from i[0]: len 5 gives (i0,i1,i2), (i0,i2,i3),
		// (i0,i3,i4), nine indices.
		int[] tri = new int[(len - 2) * 3];
		for (int l = 0; l < len - 2; l++) {
			int l0 = l * 3;
			tri[l0] = i[0];
			tri[l0 + 1] = i[l + 1];
			tri[l0 + 2] = i[l + 2];
		}
		return tri;
	}

	/**
	 * True when segment a-b crosses no path edge, including the last-to-first edge; edges touching
	 * a or b, by object identity, are skipped.
	 */
	boolean tessable(Point a, Point b) {
				for (int l = 0; l < ptnum; l++) {
					Point c = pts[l], d = pts[(l + 1) % ptnum];
					if (c != a && d != a && c != b && d != b) {
						if (KMath.crossLine(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y)) {
							return false;
						}
					}
				}
				return true;
	}

	public boolean contains(float x, float y) {
		return false;
	}

	public void translate(float x, float y) {
	}

	/**
	 * Stores the rectangle only while all four fields are still zero, so later calls have no
	 * effect once a nonzero rectangle is set.
	 */
	public void setRect(float x, float y, float width, float height) {
		if (this.x == 0 && this.y == 0 && w == 0 && h == 0) {
			this.x = x;
			this.y = y;
			w = width;
			h = height;
		}
	}

	public Rect2D getRect(Rect2D r) {
		return r.set(x, y, w, h);
	}

	public DrawingPath toPath(DrawingPath buf) {
		return this;
	}

	public void fill(KWTGraphics g) {
		if (idx != null) {

			g.beginFill(4);
			int len = idx.length;
			g.processFill(pts[idx[0]].x, pts[idx[0]].y);
			for (int l = 1; l < len; l++) {
				g.processFill(pts[idx[l]].x, pts[idx[l]].y);

			}
			g.endFill();
		} else {

			g.beginFill();
			g.processFill(pts[0].x, pts[0].y);
			for (int l = 1; l < ptnum; l++) {
				pt(l, g);
			}
			g.endFill();
		}
	}

	/**
	 * MOVETO ends the current fill and starts another; QUADTO takes its start two points back and
	 * its control from the QUADCTR that curveTo appends just before it.
	 */
	private final void pt(int l, KWTGraphics g) {
		Point p = pts[l];
		switch (p.op) {
			case OP_MOVETO:
				g.endFill();
				g.beginFill();
				g.processFill(p.x, p.y);
				break;
			case OP_LINETO:
				g.processFill(p.x, p.y);
				break;
			case OP_QUADTO:

				fillBez(pts[l - 2].x, pts[l - 2].y, pts[l - 1].x, pts[l - 1].y, p.x, p.y, g);
				break;
		}
	}

	void fillBez(float x0, float y0, float x1, float y1, float x2, float y2, KWTGraphics g) {
	}

	/**
	 * Joins each QUADTO point straight to the previous point and skips QUADCTR. The done flag
	 * records that a CLOSE already ended the stroke, so the next MOVETO and the final check do not
	 * end it a second time.
	 */
	public void draw(KWTGraphics g) {
		Point p;
		boolean done = false;
		int st = 0;
		int en = ptnum;
		int add = 1;
		if (ptnum == 0) {
			return;
		}
		g.beginStroke();
		g.processStroke(pts[st].x, pts[st].y);
		for (int l = st + add; l != en; l += add) {
			p = pts[l];
			switch (p.op) {
				case OP_CLOSE:
					g.endStroke(true);
					done = true;
					break;
				case OP_MOVETO:
					if (!done) {
						g.endStroke(false);
					}
					done = false;
					g.beginStroke();
					g.processStroke(p.x, p.y);
					break;
				case OP_QUADTO:
				case OP_LINETO:
					g.processStroke(p.x, p.y);
					break;
			}
		}
		if (!done) {
			g.endStroke(false);
		}
	}

	public static class Point extends Vector2D{
		int op;

		public void set(int _op, float _x, float _y) {
			op = _op;
			x = _x;
			y = _y;
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(ptnum);
		for(int l=0;l<ptnum;l++){
			out.writeByte(pts[l].op);
			out.writeFloat(pts[l].x);
			out.writeFloat(pts[l].y);
		}
	}

	/**
	 * Replays each point through append, which reruns updateFunc, so idx and clockwise are rebuilt
	 * rather than read.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		ptnum=0;
		int num=in.readShort();
		ensureCapacity(num);
		for(int l=0;l<num;l++){
			int op=in.readByte();
			float x=in.readFloat();
			float y=in.readFloat();
			append(op,x,y);
		}
	}

}
