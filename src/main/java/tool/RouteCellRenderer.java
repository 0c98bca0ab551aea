/*
 * Draws a ParticleRoute as a small curve inside a list cell. One instance is reused for every
 * cell: getListCellRendererFigure stores the route and picks a line color from the view state, the
 * list places it with setRect or translate, and paint samples the route's motion at 31 points from
 * 0 to 1, joins them with 30 segments, and marks both ends with 4-pixel circles.
 */
package tool;

import raldelin.data.ParticleRoute;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector3D;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Library;
import raldelin.kwt.ListCellRenderer;
import raldelin.kwt.ListPanel;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.CosmicStyle;

public class RouteCellRenderer extends Figure implements ListCellRenderer {
	ParticleRoute r;
	float x, y, w, h;
	Stroke lines = new Stroke(CosmicStyle.gray3,1);
	KWTColor linec =  CosmicStyle.gray3;
	Vector3D v3_1 = new Vector3D();

	public Figure getListCellRendererFigure(ListPanel list, Object val, int index, int viewstate) {
		r = (ParticleRoute)val;

		// line color by list view state
		switch(viewstate) {
			case 1: linec = CosmicStyle.gray2; break;
			case 2: linec = CosmicStyle.gray4; break;
			case 3: linec = CosmicStyle.yellow; break;
			case 4: linec = CosmicStyle.yellow; break;
			case 5:
			case 6: linec = CosmicStyle.white; break;
			default: linec = CosmicStyle.gray3; break;
		}

		// The stroke is shared, so its color has to be reset for each cell before painting.
		lines.setColor(linec);
		return this;
	}

	/**
	 * Always false, so this renderer never claims pointer hits.
	 */
	public boolean contains(float x, float y) {
		return false;
	}

	public void translate(float _x, float _y) {
		x += _x; y += _y;
	}

	public void paint(KWTGraphics g) {
		float _w = w-16;
		float _h = h-4;
		float _y = y+h*0.5f;
		float _x = x+8;

		g.setStroke(lines, null);
		// Motion y is scaled by -_h so larger values go up, and z by _w; both are then offset to
		// the cell's vertical middle and 8 px in from the left. z is the horizontal screen axis
		// and y the vertical one, and the result lands in v3_1, which is reused for every point.
		r.getMotion(0,v3_1).mult(1, -_h, _w).add(0,_y,_x);
		g.drawCircle(v3_1.z-2, v3_1.y-2,4,4);

		g.setColor(linec);

		g.kglBegin(1); // lines
		// Each segment computes both of its endpoints, so every inner point is evaluated twice.
		for(int l=0; l<30; l++) {
			r.getMotion(l/30f,v3_1).mult(1, -_h, _w).add(0,_y,_x);
			g.kglVertex2f(v3_1.z, v3_1.y);
			r.getMotion((l+1)/30f,v3_1).mult(1, -_h, _w).add(0,_y,_x);
			g.kglVertex2f(v3_1.z, v3_1.y);
		}
		g.kglEnd();

		r.getMotion(1,v3_1).mult(1, -_h, _w).add(0,_y,_x);
		g.drawCircle(v3_1.z-2, v3_1.y-2,4,4);
	}

	public void setup(Library lib) {
	}

	public void setStyle(Object o, Library lib) {
	}

	public void setRect(float _x, float _y, float _w, float _h) {
		x = _x; y = _y; w = _w; h = _h;
	}
	public Rect2D getRect(Rect2D r) {
		return r.set(x,y,w,h);
	}
}
