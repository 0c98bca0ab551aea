/*
 * Axis-aligned rectangular figure whose position and size live in four public floats that hit
 * testing, moving, setRect and getRect all read or write; paint, setup and setStyle do nothing.
 */
package raldelin.kwt.bg;

import raldelin.geom.Rect2D;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Library;

public class BGFigure extends Figure{
	public float x,y,w,h;
	/**
	 * Half-open test: the left and top edges count as inside but the right and bottom do not, so
	 * with x=0 and w=10 the point 0 is inside and 10 is not; a zero or negative size contains
	 * nothing.
	 */
	public boolean contains(float _x,float _y){
		if(_x>=x && _x<x+w){
			if(_y>=y && _y<y+h){
				return true;
			}
		}
		return false;
	}
	public void translate(float _x,float _y){
		x+=_x;
		y+=_y;
	}
	public void paint(KWTGraphics g) {}
	public void setRect(float _x,float _y,float _w,float _h) {
		x=_x;
		y=_y;
		w=_w;
		h=_h;
	}
	public Rect2D getRect(Rect2D r) {
		return r.set(x,y,w,h);
	}
	public void setup(Library lib) {
	}
  public void setStyle(java.lang.Object style,Library lib){}
}
