/*
 * Menu bar look: a white bar with a border and labels in one font. The selected button or item is
 * drawn in red. Submenus get a right-pointing triangle, and items with a shortcut show modifier
 * and key text against the right edge. getButtonSize and getMenuSize reserve the same padding,
 * arrow and shortcut room that the paint methods use. Popups are BasicPopupPanes with a white
 * fill.
 */
package raldelin.kwt.basic;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Menu;
import raldelin.kwt.MenuBar;
import raldelin.kwt.MenuItem;
import raldelin.kwt.PopupPane;
import raldelin.kwt.Stroke;
import raldelin.util.Inttable;

public class BasicMenuBar extends MenuBar
{
	/**
	 * Maps key codes to display names for shortcuts. The static block fills only the escape entry,
	 * and every other code falls back to its character in getShortcutString.
	 */
	static Inttable shortcutstr;
	static
	{
		shortcutstr = new Inttable();
		shortcutstr.put(27, "ESC"); // escape key
	}
	
	Fill backfill;
	Stroke backstroke,sepstroke;
	GLFont bfont,mfont;
	/**
	 * bmw pads each side of a bar button, and mmw pads each side of a menu item.
	 */
	float bmw = 4,mmw=4,mmh = 0;
	
	public BasicMenuBar()
	{
		backfill = CosmicStyle.whitefill;
		backstroke = new Stroke(CosmicStyle.border,1);
		sepstroke = CosmicStyle.createBevel(CosmicStyle.gray2,80,1,false);
		bfont = KWTManager.getLibrary().getFont("C21wide");
		mfont = KWTManager.getLibrary().getFont("C21wide");
	}
	
	protected PopupPane createMenuPopupPane()
	{
		BasicPopupPane pp = new BasicPopupPane();
		pp.setBackFill(CosmicStyle.whitefill);
		return pp;
	}
	
	protected void paintBack(KWTGraphics g)
	{
		g.setFill(backfill);
		g.setStroke(backstroke, null);
		g.fillRect(0, 0, bnd.w, bnd.h, 0);
		g.drawRect(0, 0, bnd.w, bnd.h, 0);
	}
	
	protected void paintButton(Menu m,Rect2D r,int st,KWTGraphics g)
	{
		// Vertically centres the baseline in the bar: (ascent + bar height) / 2, truncated.
		// Example: ascent 12 and height 20 give 16.
		float asc = (int)((bfont.getAscent()+bnd.h)*0.5f);
		g.kglSetEnable(3042,true); // GL_BLEND
		g.setFont(bfont, null);
		if(st == STATE_SELECTED)g.kglColor4f(1, 0, 0, 1);
		else g.kglColor4f(0, 0, 0, 1);
		g.drawString(m.getLabel(), r.x+bmw, asc);
		g.kglSetEnable(3042,false);
	}
	
	protected Vector2D getButtonSize(Menu m,Vector2D v)
	{
		// The width is the label plus bmw on both sides (4+4). The height is always the full bar
		// height.
		return v.set(bfont.getStringWidth(m.getLabel(),null)+bmw*2.0f,bnd.h);
	}
	
	protected void paintMenu(MenuItem m,Rect2D r,int st,KWTGraphics g)
	{
		if(m == MenuItem.SEPARATOR)
		{
			paintSeparator(r,st,g);
			return;
		}
		float asc = (int)(r.y+(mfont.getAscent()+r.h)*0.5f);
		g.kglSetEnable(3042,true); // GL_BLEND
		g.setFont(mfont, null);
		if(st == STATE_SELECTED)
		{
			g.kglColor4f(1, 0, 0, 1);
			// The fill set here colours the submenu arrow: white when the item is selected, black
			// otherwise.
			g.setFill(1,1,1,1);
		}
		else
		{
			g.kglColor4f(0, 0, 0, 1);
			g.setFill(0,0,0,1);
		}
		
		g.drawString(m.getLabel(), r.x+mmw, asc);
		if(m instanceof Menu)
		{
			g.beginFill();
			// Triangle with its tip 2 pixels in from r.w at mid-height and its base 8 pixels in,
			// spanning 6 pixels vertically.
			g.processFill(r.w - 2,r.y + r.h*0.5f);
			g.processFill(r.w - 8,r.y + r.h*0.5f+3);
			g.processFill(r.w - 8,r.y + r.h*0.5f-3);
			g.endFill();
		}
		else if(m.getShortcut() != null)
		{
			String md = getModifiersString(m.getShortcut().getModifiers());
			String sc = getShortcutString(m.getShortcut().getKeyCode());
			float scw = mfont.getStringWidth(sc,null);
			float mdw = mfont.getStringWidth(md,null);
			// The key text ends at the item's right edge, and the modifier text ends 4 pixels
			// before it.
			g.drawString(md, r.x+r.w-scw-mdw-4, asc);
			g.drawString(sc, r.x+r.w-scw, asc);
		}
		g.kglSetEnable(3042,false);
	}
	
	protected void paintSeparator(Rect2D r,int st,KWTGraphics g)
	{
		g.setStroke(sepstroke,null);
		// The separator is drawn as a 2-pixel-high bevel band centred vertically in the item.
		g.drawRect(r.x+4,r.y+r.h*0.5f-1,r.x+r.w-8,2,0);
	}
	
	protected Vector2D getMenuSize(MenuItem m,Vector2D v)
	{
		if(m == MenuItem.SEPARATOR)
		{
			// Separators are always 20x8, whatever their label.
			return v.set(20,8);
		}
		float w = mfont.getStringWidth(m.getLabel(),null)+mmw*2;
		if(m instanceof Menu)
		{
			
			// These 8 pixels match how far the arrow in paintMenu reaches in from the right edge.
			w +=8;
			//矢印を表示する
		}
		else if(m.getShortcut() != null)
		{
			String md = getModifiersString(m.getShortcut().getModifiers());
			String sc = getShortcutString(m.getShortcut().getKeyCode());
			// Modifier and key are measured as one string, plus 8 pixels of padding.
			w +=  mfont.getStringWidth(md+sc,null)+8;
		}
		return v.set(w,mfont.getHeight()+4);
	}
	
	public static String getShortcutString(int c)
	{
		String s;
		if((s = (String)shortcutstr.get(c))!=null)return s;
		else return new String(new char[]{(char)c});
	}
	
	public static String getModifiersString(int c)
	{
		String s = "";
		// Only bit 1 is checked: it yields "_", and any other value yields an empty string.
		if((c&1)!=0)s = "_";
		return s;
	}
}
