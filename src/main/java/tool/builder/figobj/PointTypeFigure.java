/*
 * Builds a polyline or polygon one click at a time. The constructor's click starts a path with
 * moveTo and adds the figure to the target. Each later left click appends a lineTo. A right click
 * adds one more point and closes the path unless the mode is 811. It then sizes the figure from
 * the collected bounds, hands it to the selection and switches to tool 801.
 */
package tool.builder.figobj;

import raldelin.kwt.DrawingFigure;
import raldelin.kwt.DrawingPath;

import tool.builder.FigureKeeper;
import tool.builder.LayoutingSheet;

class PointTypeFigure extends FigureObject {
	int mode;	
	DrawingPath drawingpath;
	PointTypeFigure(LayoutingSheet ls, int mode, float mousex, float mousey) {
		super(ls);
		this.mode = mode;
		leftButtonClicked(mousex,mousey);
	}
	
	//====================================================.
	//	イベント				.
	//====================================================x
	public void leftButtonClicked(float mousex, float mousey) {
		if (fig == null) {
			drawingpath = new DrawingPath();
			fig = new DrawingFigure(drawingpath);
			drawingpath.moveTo(mousex,mousey);
			((DrawingFigure)fig).setInnerStroke(FigureKeeper.lineStroke);
			sheet.target.addFigure(fig);
		} else {
			drawingpath.lineTo(mousex, mousey);
		}
		keepMinMax(mousex,mousey);
	}
	
	public void rightButtonClicked(float mousex, float mousey) {
		if (drawingpath != null) {
			keepMinMax(mousex,mousey);
			drawingpath.lineTo(mousex, mousey);
			if (mode != 811) {
				drawingpath.close();
			}
			getBound(rect);
			fig.setRect(rect.x, rect.y, rect.w, rect.h);
			// Resets the bounds after they are used, so the next path starts a fresh box.
			forgetMinMax();
			
			sheet.selected.figAdded(fig);
			sheet.selected.select(fig);
			clean();
			// Cleared so that a right click arriving before a new path exists does nothing.
			drawingpath = null;
			sheet.selectTool(801);
			sheet.want_repaint();
		}
	}

}
