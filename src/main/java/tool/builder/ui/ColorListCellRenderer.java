/*
 * Draws each KWTColor entry of a list as a 16 by 16 square filled with that color, and hands any
 * other value to the default renderer.
 */
package tool.builder.ui;

import raldelin.kwt.DefaultListCellRenderer;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.ListPanel;
import raldelin.kwt.Rectangle;

class ColorListCellRenderer extends DefaultListCellRenderer{

	public Figure getListCellRendererFigure(ListPanel list,
			Object val,int index,int viewstate){
		if(val instanceof KWTColor){
			Fill fill = new Fill((KWTColor)val);
			Rectangle r = new Rectangle();
			r.set(0,0,16,16, 0);
			DrawingFigure f = new DrawingFigure(r);
			f.setFill(fill);
			return f;
		}else{
			return super.getListCellRendererFigure(list,val,index,viewstate);
		}
	}

}
