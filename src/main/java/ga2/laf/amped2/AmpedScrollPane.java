/*
 * A scroll pane with several background styles: flat fills with optional blending, or stripes that
 * scroll with the content. It uses AmpedScrollbar for its bars and a 2-pixel border. The style is
 * an integer, set through the FILL param as an int or through the older id as a boolean.
 */
package ga2.laf.amped2;

import raldelin.gfx.Attribute;
import raldelin.kwt.Component;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Scrollbar;
import raldelin.kwt.Stroke;

public class AmpedScrollPane extends ScrollPane
{
	/**
	 * Both ids write fill, but only PARAM_FILL_ is listed and readable; PARAM_FILL maps true to
	 * style 1 and false to 0.
	 */
	public static final int PARAM_FILL = 52;
	public static final int PARAM_FILL_= 53;
	static final ParamDesc filldesc = new ParamDesc("FILL", PARAM_FILL_, 4, true, true);
	/**
	 * Style 1 is a blended dark fill; 0 and values outside 1 to 6 draw no background.
	 */
	int fill = 1;
	Rectangle backrect;
	Fill backfill = new Fill(new KWTColor(0x333333ff));
	int backblend = 3;
	
	public AmpedScrollPane() { this(true, true); }
	public AmpedScrollPane(boolean vsb, boolean hsb) { super(vsb, hsb); }
	public void setRect(float x, float y, float w, float h, float pivx, float pivy)
	{
		super.setRect(x, y, w, h, pivx, pivy);
	}
	public void setBackFill(Fill f) { backfill = f; repaint(); }
	public void paint(KWTGraphics g)
	{
		super.paint(g);
	}
	static Stroke ostroke, istroke = new Stroke(new KWTColor(0x999999ff), 1);
	protected void drawBack(KWTGraphics g)
	{
		// The background is skipped only when both sides are below 4.
		if(bnd.h < 4 && bnd.w < 4) return;
		switch(fill)
		{
		default: break;
		case 1: drawBack(0, 0, bnd.w, bnd.h, 0x333333ff, 3, g); break;
		case 2: drawBack(0, 0, bnd.w, bnd.h, 0x003366ff, 0, g); break;
		// The stripe offset is the content's y position, so the stripes move with scrolling.
		case 3: drawStripe(0, 0, bnd.w, bnd.h, (getContent() == null) ? 0 : ((Component)getContent()).p.y, 20, g); break;
		case 4: drawStripe(0, 0, bnd.w, bnd.h, (getContent() == null) ? 0 : ((Component)getContent()).p.y, 24, g); break;
		case 5: drawBack(0, 0, bnd.w, bnd.h, 0xece9d8ff, 0, g); break;
		case 6: drawBack(0, 0, bnd.w, bnd.h, 0xccccccff, 3, g); break;
		}
	}
	public static void drawBack(float x, float y, float w, float h, int c, int blend, KWTGraphics g)
	{		
		// Blending is switched on only for a nonzero blend mode and off again before the outline
		// is drawn.
		boolean b = blend != 0;
		if(b) g.kglSetEnable(3042, true);
		Attribute.setBlend(blend, g);
		g.setFill(c); g.fillRect(x, y, w, h, 0);
		if(b) g.kglSetEnable(3042, false);
		g.setStroke(istroke, ostroke);
		g.drawRect(x, y, w, h, 0);
	}
	public static void drawStripe(float x, float y, float w, float h, float offs, int sh, KWTGraphics g)
	{
		g.setFill(0x3b5262ff);
		g.fillRect(x, y, w, h, 0);
		// a negative offset is moved into the first stripe period
		float sy = (offs < 0) ? offs - sh*2*(int)(offs/(sh*2)) : offs;
		g.setFill(0x314451ff);
		// do-while draws at least one stripe; each pass moves one dark stripe plus one light gap.
		do {
			if(sy < 0) {
				if(sy > -sh) g.fillRect(x, 0, w, sh+sy, 0);
			} else {
			g.fillRect(x, sy, w, Math.min(sh, h-sy), 0); }
			sy += sh*2;
		} while(sy < h);
	}
	
	protected Scrollbar createScrollBar(int ori)
	{ return new AmpedScrollbar(ori); }
	/**
	 * Matches the outline drawn around the background.
	 */
	protected int getBorderSize() { return 2; }
	public int getParamDescList(ParamDesc[] buf)
	{
		int c = super.getParamDescList(buf);
		buf[c++] = filldesc;
		return c;
	}
	public Object getParam(int id)
	{
		switch(id)
		{
		default: return super.getParam(id);
		case PARAM_FILL_: return new int[]{fill};
		}
	}
	public void setParam(int id, Object o)
	{
		switch(id)
		{
		default: super.setParam(id, o); break;
		case PARAM_FILL_: this.fill = ((int[])o)[0]; break;
		case PARAM_FILL: this.fill = (((boolean[])o)[0]) ? 1 : 0; break;
		}
		repaint();
	}
}
