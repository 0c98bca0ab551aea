/*
 * Popup pane drawn with a flat fill and a border, with rounded corners of 2. The up and down
 * scroll strips are 8-pixel bands at the top and bottom, each with a small triangle in the cursor
 * fill. The setters only replace the fills and stroke used by later draws.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.PopupPane;
import raldelin.kwt.Stroke;

public class BasicPopupPane extends PopupPane
{
	protected Stroke backstroke = new Stroke(CosmicStyle.border,1);
	protected Fill backfill = CosmicStyle.gray1fill;
	protected Fill scfill = CosmicStyle.gray3fill;
	protected Fill cfill = CosmicStyle.gray5fill;
	
	public void setBackFill(Fill f)
	{
		backfill = f;
	}
	
	public void setScrollFill(Fill f)
	{
		scfill = f;
	}
	
	public void setCursorFill(Fill f)
	{
		cfill = f;
	}
	
	public void setBackStroke(Stroke s)
	{
		backstroke = s;
	}
	
	protected void drawBack(KWTGraphics g)
	{
		g.setStroke(backstroke,null);
		g.setFill(backfill);
		g.fillRect(0, 0, bnd.w, bnd.h, 2f);
		g.drawRect(0, 0, bnd.w, bnd.h, 2f);
	}
	
	protected void drawUpScroll(KWTGraphics g)
	{
		g.setStroke(backstroke,null);
		g.setFill(scfill);
		g.fillRect(1, 1, bnd.w - 2, 8, 2f);
		g.setFill(cfill);
		// Example with bnd.w=100: cx is 50, and the up triangle's points are (50,2), (54,6) and
		// (46,6).
		int cx = (int)(bnd.w * 0.5f);
		int cy = 5;
		g.beginFill();
		g.processFill(cx, cy - 3);
		g.processFill(cx + 4, cy + 1);
		g.processFill(cx - 4, cy + 1);
		g.endFill();
	}
	
	protected void drawDownScroll(KWTGraphics g)
	{
		g.setStroke(backstroke, null);
		g.setFill(scfill);
		// The band covers bnd.h-9 to bnd.h-1, 1 pixel inside the border. Its triangle points down,
		// with the base at cy-3 and the tip at cy+1.
		g.fillRect(1, bnd.h - 9, bnd.w - 2, 8, 2f);
		g.setFill(cfill);
		int cx = (int) (bnd.w * 0.5f);
		int cy = (int) (bnd.h - 3);
		g.beginFill();
		g.processFill(cx - 4, cy - 3);
		g.processFill(cx + 4, cy - 3);
		g.processFill(cx, cy + 1);
		g.endFill();
	}
}
