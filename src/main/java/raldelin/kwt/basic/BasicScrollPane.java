/*
 * Styles the ScrollPane with a rounded, bordered background and BasicScrollbar bars, with a border
 * size of 1. The instance drawBack paints the pane's own backfill inset by one pixel. The static
 * drawBack overloads let other code draw the same panel look at any rectangle.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Scrollbar;
import raldelin.kwt.Stroke;

public class BasicScrollPane extends ScrollPane{
	Rectangle backrect;
	Fill backfill;
	static Stroke ostroke;
	static Stroke istroke;
	static{
		ostroke = new Stroke(2,new KWTColor(85,85,85,80),1,3.9250002f);
		istroke = new Stroke(CosmicStyle.border,1);
	}
	public BasicScrollPane(){this(true,true);}
	public BasicScrollPane(boolean vsb, boolean hsb){
		super(vsb,hsb);
		// The background uses the gray0 fill until setBackFill replaces it.
		backfill = CosmicStyle.gray0fill;
	}
	public void setRect(float x,float y,float w,float h, float pivx,float pivy){
		super.setRect(x,y,w,h, pivx,pivy);
	}
	public void setBackFill(Fill fill){
		backfill = fill;
		repaint();
	}
	public void paint(KWTGraphics g){
		super.paint(g);
	}
	protected void drawBack(KWTGraphics g){
		// Panes smaller than 4 pixels in either direction draw no background at all.
		if(bnd.h < 4 || bnd.w < 4)return;	
		drawBack(1, 1, bnd.w-1, bnd.h-1, backfill, g);
	}
	public static void drawBack(float x, float y, float w, float h, KWTGraphics g){
		drawBack(x, y, w, h, CosmicStyle.gray0fill, g);
	}
	public static void drawBack(float x, float y, float w, float h, Fill fill, KWTGraphics g){
		g.setFill(fill);
		g.fillRect(x,y,w,h,2);
		// The inner and outer strokes are drawn over the fill, using the same corner value 2 as
		// the fill.
		g.setStroke(istroke, ostroke);
		g.drawRect(x,y,w,h,2);
	}
	
	protected Scrollbar createScrollBar(int ori){
		return new BasicScrollbar(ori);
	}
	protected int getBorderSize(){return 1;}

}
