/*
 * Base for a figure being built from mouse input. It holds the figure under construction in fig,
 * which stays null until a subclass creates it. It keeps a running bounding box of the points fed
 * to keepMinMax, which getBound reads and forgetMinMax resets. prepare picks a subclass from the
 * tool mode number. The event methods do nothing here and are overridden by the rectangle and path
 * subclasses.
 */
package tool.builder.figobj;

import raldelin.geom.Rect2D;
import raldelin.kwt.Figure;

import tool.builder.LayoutingSheet;

public class FigureObject {
	protected final LayoutingSheet	sheet;
	Figure fig;
	float xmin, xmax;
	float ymin, ymax;
	/**
	 * When false, the next keepMinMax sets all four extents from its point instead of comparing
	 * against stale values.
	 */
	boolean aliveMinMax = false;
	Rect2D rect;
	
	public FigureObject(LayoutingSheet ls) {
		rect = new Rect2D();
		sheet = ls;
		fig = null;
	}
	
	//--------------------------------------------------.
	//	Min/Max				.
	//--------------------------------------------------x
	void keepMinMax(float x, float y) {
		if (aliveMinMax) {
			if (x < xmin) xmin = x;
			if (x > xmax) xmax = x;
			if (y < ymin) ymin = y;
			if (y > ymax) ymax = y;
		} 
		else {
			xmin = xmax = x;
			ymin = ymax = y;
			aliveMinMax = true;
		}
	}
	
	Rect2D getBound(Rect2D r) {
		if (aliveMinMax) {
			// Width and height are the extents: points (2,5) and (10,1) give x 2, y 1, w 8, h 4.
			r.set(xmin, ymin, xmax-xmin, (ymax-ymin));
		} else {
			r.set(0,0,0,0);
		}
		return r;
	}
	
	void forgetMinMax() {
		aliveMinMax = false;
	}

	
	
	//--------------------------------------------------.
	//	手続き		
	//--------------------------------------------------x
	public boolean empty() {
		if (fig==null)
			return true;
		return false;
	}
	
	/**
	 * Resets the bounds together with the figure, so the next figure starts an empty box.
	 */
	public void clean() {
		forgetMinMax();
		fig = null;
	}

	public  FigureObject prepare(int mode, float mousex, float mousey) {
		FigureObject returnFigure = null;
		switch (mode) {
		case 804:case 805: //--- 四角形, 角丸長方形, 円系統
		case 807:case 808:
			returnFigure = new RectTypeFigure(sheet, mode, mousex, mousey);
			break;
		case 810:case 811: //--- ライン系統
			returnFigure = new PointTypeFigure(sheet, mode, mousex, mousey);
			break;
		default:
		}
		return returnFigure;
	}
	
	//--------------------------------------------------.
	//	イベント			.
	//--------------------------------------------------x
	public void leftButtonClicked(float mousex, float mousey) {
	}
	
	public void rightButtonClicked(float mousex, float mousey) {
	}
	
	public void dragged(float mousex, float mousey) {
	}
	
	public void released(float mousex, float mousey) {
	}

	public void shiftpressed(boolean pressed) {
	}
}
