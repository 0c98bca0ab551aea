/*
 * Builds a rectangle-type figure by press, drag and release. The constructor asks the figure
 * keeper for a figure for the mode and places it at the press point, with a side equal to the grid
 * spacing but at least 4. Each drag sets a normalized rect from the press point to the pointer,
 * squared to the shorter side while shift is held, and tags it with the selected layer. Release
 * registers and selects the figure, clears state and switches to tool 801.
 */
package tool.builder.figobj;

import raldelin.kwt.DrawingFigure;

import tool.builder.LayoutingSheet;

class RectTypeFigure extends FigureObject {
	float startmx, startmy;
	float x,y,width,height;
	float mousex, mousey;
	
	int mode;
	
	//====================================================.
	//	イベント				.
	//====================================================x
	RectTypeFigure(LayoutingSheet ls, int mode, float mousex, float mousey) {
		super(ls);
		
		this.mode = mode;
		
		fig = sheet.getFigureKeeper().createRectTypeFigure(mode);
		leftButtonClicked(mousex,mousey);
	}
	
	public void leftButtonClicked(float mousex, float mousey) {
		startmx = mousex;
		startmy = mousey;
		((DrawingFigure)fig).setRect(startmx, startmy, Math.max(4.0f,sheet.getGridSpacing()), Math.max(4.0f,sheet.getGridSpacing()));
		sheet.target.addFigure(fig);	
	}

	public void dragged(float mousex, float mousey) {
		this.mousex = mousex;
		this.mousey = mousey;
		
		width  = mousex - startmx;
		height = mousey - startmy;
		x = startmx;
		y = startmy;
		// Negative extents flip the origin. For example, start x 50 and pointer 30 give width -20,
		// so x becomes 30 and width 20; a zero size is raised to 1.
		if (width < 0) {
			x= startmx + width;
			width = -width;
		}
		if (width < 1) { width = 1; }

		if (height < 0) {
			y = startmy + height;
			height = -height;
		}
		if (height < 1) { height = 1; }
			
		if (sheet.currTool.isShiftPressed()) {
			float small = (width < height)?width:height;
			((DrawingFigure)fig).setRect(x, y, small, small);
		} else {
			((DrawingFigure)fig).setRect(x, y, width, height);
		}
		
		// Creates and selects a layer when none exists, so the layer key set below names a real
		// layer.
		if(sheet.layerdata.getLayerCount()==0){	// レイヤー=0(ホントはありえない)
			int key = sheet.layerdata.addLayer();
			sheet.setSelectLayerID(key);
			sheet.selected.updateLayerList();
		}
		
		fig.setLayerKey(sheet.getSelectLayerID());
	}

	public void released(float mousex, float mousey) {
		// Selects the figure only when the selection model accepts it as added.
		if (sheet.selected.figAdded(fig)) {
			sheet.selected.select(fig);
		}
		clean();
		sheet.selectTool(801);
	}

	public void shiftpressed(boolean pressed) {
		// Uses the size from the last drag; before any drag, x, y, width and height are all still
		// zero.
		float small = (width < height)?width:height;
		if (pressed) {
			((DrawingFigure)fig).setRect(x, y, small, small);
		} else {
			((DrawingFigure)fig).setRect(x, y, width, height);
		}
	}
}
