/*
 * Popup pane variant that paints the background and both scroll strips with the "panel_4" texture
 * tinted by colours, instead of plain fills. The texture is fetched from the library once per
 * instance. The fill setters keep only the Fill's colour, while the cursor fill is still used as a
 * Fill for the arrow triangles. Each textured draw turns blending on and off around itself, so the
 * arrows and the border are drawn with blending disabled.
 */
package raldelin.kwt.basic;

import raldelin.gfx.img.Texture;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.PopupPane;
import raldelin.kwt.Stroke;

public class BasicPopupPane2 extends PopupPane
{
	protected Stroke backstroke = new Stroke(CosmicStyle.border,1);
	protected KWTColor backfill = new KWTColor(0xaaaaaaff);
	protected KWTColor scfill = CosmicStyle.gray3;
	protected Fill cfill = CosmicStyle.gray5fill;
	protected Texture tex = KWTManager.getLibrary().getImage("panel_4");
	
	public void setBackFill(Fill f)
	{
		// Only the colour is kept, and a null Fill throws NullPointerException.
		backfill = f.getColor();
	}
	
	public void setScrollFill(Fill f)
	{
		scfill = f.getColor();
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
		g.fillRect(0, 0, bnd.w, bnd.h, 2f);
		g.drawRect(0, 0, bnd.w, bnd.h, 2f);
		g.kglSetEnable(3042,true); // GL_BLEND
		g.kglSetBlend(1);
		g.setColor(backfill);
		// The texture is stretched to the pane, inset 1 pixel on every side so the border drawn
		// just before stays visible.
		tex.draw(1f,1f,bnd.w - 2,bnd.h - 2, g);
		g.kglColor1ui(-1);
		g.kglSetEnable(3042,false);
	}
	
	protected void drawUpScroll(KWTGraphics g)
	{
		g.setStroke(backstroke,null);
		g.kglSetEnable(3042,true); // GL_BLEND
		g.kglSetBlend(1);
		g.setColor(scfill);
		// Same 8-pixel band and arrow geometry as BasicPopupPane, but the band is textured and
		// tinted with scfill.
		tex.draw(1, 1, bnd.w - 2, 8, g);
		g.kglColor1ui(-1);
		g.kglSetEnable(3042,false);
		g.setFill(cfill);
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
		g.kglSetEnable(3042,true); // GL_BLEND
		g.kglSetBlend(1);
		g.setColor(scfill);
		// The texture starts 9 pixels above the bottom, matching the down strip of BasicPopupPane.
		tex.draw(1,bnd.h - 9,bnd.w - 2,8,g);
		g.kglColor1ui(-1);
		g.kglSetEnable(3042,false);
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
