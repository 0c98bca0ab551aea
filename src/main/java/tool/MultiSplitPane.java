/*
 * Lays out child components in two bands separated by a movable center divider, with each band cut
 * into its own number of cells by further dividers that the user can drag. With orient 0 the
 * center divider runs across the pane at center times the height, band one sits above it and band
 * two below, and cells sit side by side; orient 1 swaps the axes. Divider positions are kept as
 * fractions of the pane size. split builds the arrays and placeholder cells, initLayout or
 * setLayout fills the fractions, and updateLayout turns them into child rectangles.
 */
package tool;

import raldelin.geom.KMath;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseEvent;

public class MultiSplitPane extends Container implements ActionListener {
	Fill borderfill;
	Stroke borderstroke;
	int borderw = 4;
	int orient; // 0:horz 1:vert

	/**
	 * Smallest distance in pixels, kept by drags, between neighbouring dividers and between a
	 * divider and the pane edge.
	 */
	float minsize = 32;
	float center; //0..1

	int c1; // component count before center
	int c2; // component count after center

	ComponentEntry[] e1;
	ComponentEntry[] e2;

	/**
	 * p1[l] is the fraction of the width (orient 0) or height (orient 1) where cell l of band one
	 * starts; index 0 stays 0, and the divider strip before cell l ends exactly there.
	 */
	float[] p1; // partition before center
	float[] p2; // partition after center

	public MultiSplitPane() {
		borderfill = CosmicStyle.gray2fill;
		borderstroke = new Stroke(CosmicStyle.border, 1);
	}

	public void paint(KWTGraphics g) {
		g.setFill(borderfill);
		g.setStroke(borderstroke, null);

		if(orient == 0) {
			int ic = (int)(center*bnd.h);
			for(int l=1; l<c1; l++) {
				// Each divider strip in band one runs borderw past ic, so it reaches the far edge
				// of the center strip.
				g.fillRect((int)(p1[l]*bnd.w)-borderw, 0, borderw, ic+borderw, 0);
				g.drawRect((int)(p1[l]*bnd.w)-borderw, 0, borderw, ic+borderw, 0);
			}
			for(int l=1; l<c2; l++) {
				g.fillRect((int)(p2[l]*bnd.w)-borderw, ic, borderw, bnd.h-ic, 0);
				g.drawRect((int)(p2[l]*bnd.w)-borderw, ic, borderw, bnd.h-ic, 0);
			}
			g.fillRect(0, ic, bnd.w, borderw, 0);
			g.drawRect(0, ic, bnd.w, borderw, 0);
		} else {
			int ic = (int)(center*bnd.w);
			for(int l=1; l<c1; l++) {
				g.fillRect(0, (int)(p1[l]*bnd.h)-borderw, ic+borderw, borderw, 0);
				g.drawRect(0, (int)(p1[l]*bnd.h)-borderw, ic+borderw, borderw, 0);
			}
			for(int l=1; l<c2; l++) {
				g.fillRect(ic, (int)(p2[l]*bnd.h)-borderw, bnd.w-ic, borderw, 0);
				g.drawRect(ic, (int)(p2[l]*bnd.h)-borderw, bnd.w-ic, borderw, 0);
			}
			g.fillRect(ic, 0, borderw, bnd.h, 0);
			g.drawRect(ic, 0, borderw, bnd.h, 0);
		}

		// Children are painted after the dividers, so they cover any overlap with the strips.
		super.paint(g);
	}

	// ori ... 0:horz 1:vert
	public void split(int ori, int num1, int num2) {
		clear();

		orient = ori;
		c1 = num1;
		c2 = num2;
		e1 = new ComponentEntry[c1];
		p1 = new float[c1];

		e2 = new ComponentEntry[c2];
		p2 = new float[c2];

		// The orientation and arrays must be set before this, because initLayout reads c1 and c2,
		// writes p1 and p2, and uses the current bounds.
		initLayout();

		for(int l=0; l<c1; l++) {
			e1[l] = add(null);
			e1[l].changeComponent(new EmptyComponent());
		}

		for(int l=0; l<c2; l++) {
			e2[l] = add(null);
			e2[l].changeComponent(new EmptyComponent());
		}

		updateLayout();
	}

	public int getSplitNum() {
		return c1+c2;
	}

	/**
	 * Indexes 0..c1-1 address band one and c1 onward address band two, so with c1=2 and c2=3,
	 * index 3 is e2[1]; a null content becomes a gray placeholder.
	 */
	public void setContent(int i, Component c) {
		if(c == null) {
			c = new EmptyComponent();
		}
		if(i >= c1) {
			e2[i-c1].changeComponent(c);
		} else {
			e1[i].changeComponent(c);
		}
		updateLayout();
	}

	public void initLayout() {
		float w;

		center = 0.5f;

		if(orient == 0) {
			// With bnd.w=404, borderw=4 and c1=2, w is 200 and p1 becomes {0, 204/404}, giving two
			// 200 px cells with a 4 px strip between them.
			w = (bnd.w-borderw*(c1-1))/c1;
			for(int l=0; l<c1; l++) p1[l] = l*(w+borderw)/bnd.w;

			w = (bnd.w-borderw*(c2-1))/c2;
			for(int l=0; l<c2; l++) p2[l] = l*(w+borderw)/bnd.w;
		} else {
			float h;
			h = (bnd.h-borderw*(c1-1))/c1;
			for(int l=0; l<c1; l++) p1[l] = l*(h+borderw)/bnd.h;

			h = (bnd.h-borderw*(c2-1))/c2;
			for(int l=0; l<c2; l++) p2[l] = l*(h+borderw)/bnd.h;
		}
	}

	/**
	 * _p1 and _p2 hold only the divider positions, c1-1 and c2-1 values, which go to index 1
	 * onward; p1[0] and p2[0] stay at 0.
	 */
	public void setLayout(float _c, float[] _p1, float[] _p2) {
		center = _c;
		for(int l=0; l<c1-1; l++) p1[l+1] = _p1[l];
		for(int l=0; l<c2-1; l++) p2[l+1] = _p2[l];

		updateLayout();
	}

	public void updateLayout() {
		// Nothing can be placed before split has created the entries.
		if(e1==null || e2==null) return;
		int x, y, w, h;

		if(orient == 0) {
			int ic = (int)(center*bnd.h);

			for(int l=0; l<c1; l++) {
				x = (int)(p1[l]*bnd.w);
				// The last cell runs to the far edge, and every other cell stops borderw short of
				// the next cell's start to leave room for the divider.
				w = (int)((l==c1-1) ? (bnd.w-x) : (p1[l+1]*bnd.w-x-borderw));
				e1[l].getComponent().setRect(x, 0, w, ic, 0,0);
			}

			for(int l=0; l<c2; l++) {
				x = (int)(p2[l]*bnd.w);
				w = (int)((l==c2-1) ? (bnd.w-x) : (p2[l+1]*bnd.w-x-borderw));
				e2[l].getComponent().setRect(x, ic+borderw, w, bnd.h-ic-borderw, 0,0);
			}

		} else {
			int ic = (int)(center*bnd.w);

			for(int l=0; l<c1; l++) {
				y = (int)(p1[l]*bnd.h);
				h = (int)((l==c1-1) ? (bnd.h-y) : (p1[l+1]*bnd.h-y-borderw));
				e1[l].getComponent().setRect(0, y, ic, h, 0,0);
			}

			for(int l=0; l<c2; l++) {
				y = (int)(p2[l]*bnd.h);
				h = (int)((l==c2-1) ? (bnd.h-y) : (p2[l+1]*bnd.h-y-borderw));
				e2[l].getComponent().setRect(ic+borderw, y, bnd.w-ic-borderw, h, 0,0);
			}

		}

	}

	boolean cdrag;
	int drag1, drag2;

	protected boolean processMouseEvent(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		switch(e.getID()) {
			case 501: // pressed
				if(orient == 0) {
					int ic = (int)(center*bnd.h);
					// cdrag marks a press on the center strip. That strip also lies inside both
					// bands' search ranges, so one press there can grab a band divider as well.
					cdrag = (y >= ic && y < ic+borderw);

					drag1 = -1;
					drag2 = -1;
					if(y < ic+borderw) for(int l=1; l<c1; l++) {
						if(x >= (int)(p1[l]*bnd.w)-borderw && x < (int)(p1[l]*bnd.w)) {
							drag1 = l;
							// With equal cell counts, the same divider index is linked in both
							// bands, so pressing either one moves both.
							if(c1 == c2) drag2 = l;
							break;
						}
					}
					if(y >= ic) for(int l=1; l<c2; l++) {
						if(x >= (int)(p2[l]*bnd.w)-borderw && x < (int)(p2[l]*bnd.w)) {
							drag2 = l;
							if(c1 == c2) drag1 = l;
							break;
						}
					}
				} else {
					int ic = (int)(center*bnd.w);
					cdrag = (x >= ic && x < ic+borderw);

					drag1 = -1;
					drag2 = -1;
					if(x < ic+borderw) for(int l=1; l<c1; l++) {
						if(y >= (int)(p1[l]*bnd.h)-borderw && y < (int)(p1[l]*bnd.h)) {
							drag1 = l;
							if(c1 == c2) drag2 = l;
							break;
						}
					}
					if(x >= ic) for(int l=1; l<c2; l++) {
						if(y >= (int)(p2[l]*bnd.h)-borderw && y < (int)(p2[l]*bnd.h)) {
							drag2 = l;
							if(c1 == c2) drag1 = l;
							break;
						}
					}
				}
				e.consume();
				break;
			case 504: // dragged
				synchronized(KWTManager.PAINT_LOCK) {
					if(orient == 0) {
						if(cdrag) {
							// center is clamped so that each band keeps at least minsize pixels.
							center = KMath.clamp(y, minsize, bnd.h-minsize)/bnd.h;
						}
						if(drag1 >= 0) {
							// Adding borderw/2 puts the middle of the strip under the pointer.
							// With bnd.w=400, p1={0,0.5,0.75} and drag1=1, the range is 32..268,
							// so x=300 becomes 268/400=0.67.
							p1[drag1] = KMath.clamp(x+borderw/2,
								p1[drag1-1]*bnd.w+minsize,
								(int)((drag1==c1-1) ? bnd.w : (p1[drag1+1]*bnd.w))-minsize)/bnd.w;
						}
						if(drag2 >= 0) {
							p2[drag2] = KMath.clamp(x+borderw/2,
								p2[drag2-1]*bnd.w+minsize,
								(int)((drag2==c2-1) ? bnd.w : (p2[drag2+1]*bnd.w))-minsize)/bnd.w;
						}
					} else {
						if(cdrag) {
							center = KMath.clamp(x, minsize, bnd.w-minsize)/bnd.w;
						}
						if(drag1 >= 0) {
							p1[drag1] = KMath.clamp(y+borderw/2,
								p1[drag1-1]*bnd.h+minsize,
								(int)((drag1==c1-1) ? bnd.h : (p1[drag1+1]*bnd.h))-minsize)/bnd.h;
						}
						if(drag2 >= 0) {
							p2[drag2] = KMath.clamp(y+borderw/2,
								p2[drag2-1]*bnd.h+minsize,
								(int)((drag2==c2-1) ? bnd.h : (p2[drag2+1]*bnd.h))-minsize)/bnd.h;
						}
					}

					updateLayout();
				}
				e.consume();
				break;
		}
		// Every event is also passed on to super, whether it was consumed or not.
		return super.processMouseEvent(e);
	}

	/**
	 * Gray placeholder shown in cells that have no content.
	 */
	class EmptyComponent extends Component {
		public void paint(KWTGraphics g) {
			g.setFill(CosmicStyle.gray1fill);
			g.fillRect(0,0, bnd.w, bnd.h, 0);
		}
	}
}
